/*
 * Bundles a media player, its video size, the ready, error and playing flags and a path into a
 * function object, so a DisposableEffect can run disposableEffectBody with them.
 */
package app.temp.prototype.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Body of a `DisposableEffect` block in TempScreens. */
internal class DisposableEffectLambda(
    private val player: MediaPlayer,
    private val videoWidth: MutableIntState,
    private val ready: MutableState<*>,
    private val error: MutableState<*>,
    private val videoHeight: MutableIntState,
    private val playing: MutableState<*>,
    private val path: String,
) : (DisposableEffectScope) -> Any? {
    /**
     * videoWidth and videoHeight share MutableIntState and the three flags share MutableState<*>,
     * so a swapped argument here still compiles; keep the order matching disposableEffectBody.
     */
    override fun invoke(scope: DisposableEffectScope) =
        disposableEffectBody(player, videoWidth, ready, error, videoHeight, playing, path, scope)
}
