package app.temp.prototype.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Body of a `DisposableEffect` block in TempScreens. */
internal class DisposableEffectLambda(
    private val player: MediaPlayer,
    private val intState: MutableIntState,
    private val state: MutableState<*>,
    private val state2: MutableState<*>,
    private val intState2: MutableIntState,
    private val state3: MutableState<*>,
    private val text: String,
) : (DisposableEffectScope) -> Any? {
    /**
     * Forwards the captured values unchanged, with the effect scope last, so the argument order
     * must match disposableEffectBody's parameters.
     */
    override fun invoke(scope: DisposableEffectScope) =
        disposableEffectBody(player, intState, state, state2, intState2, state3, text, scope)
}
