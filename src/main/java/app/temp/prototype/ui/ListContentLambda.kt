package app.temp.prototype.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import app.temp.core.VaultSnapshot
import app.temp.prototype.capture.CaptureLive

/** Lazy list content from TempScreens. */
internal class ListContentLambda(
    private val first: List<*>,
    private val second: List<*>,
    private val third: List<*>,
    private val onAction0: () -> Any?,
    private val onAction1: () -> Any?,
    private val onAction2: () -> Any?,
    private val capture: CaptureLive,
    private val onAction3: () -> Any?,
    private val onAction4: () -> Any?,
    private val items: List<*>,
    private val palette: TempPalette,
    private val state: MutableState<*>,
    private val onValue0: (Any?) -> Any?,
    private val onValue1: (Any?) -> Any?,
    private val onValue2: (Any?) -> Any?,
    private val onValue3: (Any?) -> Any?,
    private val onValue4: (Any?) -> Any?,
    private val onValue5: (Any?) -> Any?,
    private val onValue6: (Any?) -> Any?,
    private val snapshot: VaultSnapshot,
    private val onAction5: () -> Any?,
) : (LazyListScope) -> Any? {
    /**
     * first, second, third and items are all List<*>, and the callbacks share two types, so
     * reordering compiles but feeds the wrong list or handler. Keep the order matching
     * listContentBody; the scope goes last.
     */
    override fun invoke(scope: LazyListScope) =
        listContentBody(
            first, second, third, onAction0, onAction1, onAction2, capture, onAction3, onAction4, items,
            palette, state, onValue0, onValue1, onValue2, onValue3, onValue4, onValue5, onValue6, snapshot,
            onAction5, scope,
        )
}
