/*
 * Captures the vault snapshot, transfer list, capture state, two Int slots and the screen's
 * callbacks, and forwards them unchanged to screenBody each time invoke runs in composition.
 */
package app.temp.prototype.ui

import androidx.compose.runtime.Composable
import app.temp.core.VaultSnapshot
import app.temp.prototype.capture.CaptureLive

/** Composable content lambda from TempScreens. */
internal class ScreenBodyLambda(
    private val snapshot: VaultSnapshot,
    private val transfers: List<*>,
    private val onSettings: () -> Any?,
    private val onAdd: () -> Any?,
    private val onCapture: () -> Any?,
    private val onOpen: (Any?) -> Any?,
    private val onShare: (Any?) -> Any?,
    private val onKeep: (Any?) -> Any?,
    private val onRemove: (Any?) -> Any?,
    private val onCancelTransfer: (Any?) -> Any?,
    private val onRetryTransfer: (Any?) -> Any?,
    private val onDismissTransfer: (Any?) -> Any?,
    private val onGone: () -> Any?,
    private val capture: CaptureLive,
    private val onEndCapture: () -> Any?,
    private val onStopRecording: () -> Any?,
    private val slot0: Int,
    private val slot1: Int,
) {
    /**
     * The seven item and transfer handlers share (Any?) -> Any?, the six plain actions share () ->
     * Any?, and slot0 and slot1 are both Int, so any swap among them compiles silently; keep the
     * order matching screenBody.
     */
    @Composable
    operator fun invoke() =
        screenBody(
            snapshot, transfers, onSettings, onAdd, onCapture, onOpen, onShare, onKeep, onRemove,
            onCancelTransfer, onRetryTransfer, onDismissTransfer, onGone, capture, onEndCapture,
            onStopRecording, slot0, slot1,
        )
}
