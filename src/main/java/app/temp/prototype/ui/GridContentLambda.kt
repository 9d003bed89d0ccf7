package app.temp.prototype.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import app.temp.core.VaultSnapshot
import app.temp.prototype.capture.CaptureLive

/** Lazy grid content from TempScreens. */
internal class GridContentLambda(
    private val items: List<*>,
    private val extras: List<*>,
    private val onAction0: () -> Any?,
    private val onAction1: () -> Any?,
    private val onAction2: () -> Any?,
    private val capture: CaptureLive,
    private val onAction3: () -> Any?,
    private val onAction4: () -> Any?,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val snapshot: VaultSnapshot,
    private val onAction5: () -> Any?,
) : (LazyGridScope) -> Any? {
    /**
     * Forwards the captured values with the grid scope last. Both lists and all the actions share
     * a type each, so a swap compiles silently.
     */
    override fun invoke(scope: LazyGridScope) =
        gridContentBody(
            items, extras, onAction0, onAction1, onAction2, capture, onAction3, onAction4, state, state1,
            snapshot, onAction5, scope,
        )
}
