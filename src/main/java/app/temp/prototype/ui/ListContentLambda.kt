package app.temp.prototype.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import app.temp.core.VaultSnapshot
import app.temp.prototype.capture.CaptureLive

/** Lazy list content from TempScreens. */
internal class ListContentLambda(
    private val files: List<*>,
    private val gone: List<*>,
    private val transfers: List<*>,
    private val onSettings: () -> Any?,
    private val onAdd: () -> Any?,
    private val onCapture: () -> Any?,
    private val capture: CaptureLive,
    private val onEndCapture: () -> Any?,
    private val onStopRecording: () -> Any?,
    private val media: List<*>,
    private val palette: TempPalette,
    private val lane: MutableState<*>,
    private val onOpen: (Any?) -> Any?,
    private val onShare: (Any?) -> Any?,
    private val onKeep: (Any?) -> Any?,
    private val onRemove: (Any?) -> Any?,
    private val onCancelTransfer: (Any?) -> Any?,
    private val onRetryTransfer: (Any?) -> Any?,
    private val onDismissTransfer: (Any?) -> Any?,
    private val snapshot: VaultSnapshot,
    private val onGone: () -> Any?,
) : (LazyListScope) -> Any? {
    /**
     * files, gone, transfers and media are all List<*>, and the callbacks share two types, so
     * reordering compiles but feeds the wrong list or handler. Keep the order matching
     * listContentBody; the scope goes last.
     */
    override fun invoke(scope: LazyListScope) =
        listContentBody(
            files, gone, transfers, onSettings, onAdd, onCapture, capture, onEndCapture,
            onStopRecording, media, palette, lane, onOpen, onShare, onKeep, onRemove,
            onCancelTransfer, onRetryTransfer, onDismissTransfer, snapshot, onGone, scope,
        )
}
