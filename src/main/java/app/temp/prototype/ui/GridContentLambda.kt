/*
 * Holds the values a lazy grid needs and, when invoked with a LazyGridScope, passes them with that
 * scope to gridContentBody, returning its result unchanged.
 */
package app.temp.prototype.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import app.temp.core.VaultSnapshot
import app.temp.prototype.capture.CaptureLive

/** Lazy grid content from TempScreens. */
internal class GridContentLambda(
    private val media: List<*>,
    private val gone: List<*>,
    private val onSettings: () -> Any?,
    private val onAdd: () -> Any?,
    private val onCapture: () -> Any?,
    private val capture: CaptureLive,
    private val onEndCapture: () -> Any?,
    private val onStopRecording: () -> Any?,
    private val lane: MutableState<*>,
    private val previewId: MutableState<*>,
    private val snapshot: VaultSnapshot,
    private val onGone: () -> Any?,
) : (LazyGridScope) -> Any? {
    /**
     * media and gone are both List<*>, lane and previewId are both MutableState<*>, and six
     * callbacks share () -> Any?, so reordering compiles but routes values wrongly; keep the order
     * matching gridContentBody, scope last.
     */
    override fun invoke(scope: LazyGridScope) =
        gridContentBody(
            media, gone, onSettings, onAdd, onCapture, capture, onEndCapture, onStopRecording,
            lane, previewId, snapshot, onGone, scope,
        )
}
