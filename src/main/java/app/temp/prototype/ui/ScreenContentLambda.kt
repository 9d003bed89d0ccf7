/*
 * Captures the whole UiState, a shared flow of effects, the app's action callbacks and three Int
 * slots, and forwards them to screenContentBody when invoked inside composition. It keeps no state
 * of its own: each invoke reads the same captured values, so a new UiState needs a new instance.
 */
package app.temp.prototype.ui

import androidx.compose.runtime.Composable
import app.temp.prototype.UiState
import kotlinx.coroutines.flow.SharedFlow

/** Composable content lambda from TempScreens. */
internal class ScreenContentLambda(
    private val state: UiState,
    private val effects: SharedFlow<*>,
    private val onFinishIntro: () -> Any?,
    private val onStartSession: (Any?) -> Any?,
    private val onConfirmShare: (Any?) -> Any?,
    private val onImportUrl: (Any?) -> Any?,
    private val onCancelTransfer: (Any?) -> Any?,
    private val onDismissTransfer: (Any?) -> Any?,
    private val onApplyShotExpiry: (Any?) -> Any?,
    private val onRememberCaptureExpiry: (Any?) -> Any?,
    private val onRememberRecordAudio: (Any?) -> Any?,
    private val onCancelShare: () -> Any?,
    private val onSetFloatCapture: (Any?) -> Any?,
    private val onSetExpiry: (Any?) -> Any?,
    private val onKeep: (Any?) -> Any?,
    private val onEndSession: (Any?) -> Any?,
    private val onRemove: (Any?) -> Any?,
    private val onDismissShotExpiry: () -> Any?,
    private val onConsumeCaptureHub: () -> Any?,
    private val onImportUris: (Any?, Any?, Any?) -> Any?,
    private val onConsumeQs: () -> Any?,
    private val onReplayIntro: () -> Any?,
    private val onRestore: (Any?) -> Any?,
    private val onCycleTheme: () -> Any?,
    private val onDeleteForever: (Any?) -> Any?,
    private val onRequestCaptureHub: () -> Any?,
    private val onStartScreenshots: () -> Any?,
    private val onStartRecording: () -> Any?,
    private val onOpen: (Any?) -> Any?,
    private val onShare: (Any?) -> Any?,
    private val slot0: Int,
    private val slot1: Int,
    private val slot2: Int,
) {
    /**
     * The callbacks fall into three function types, so two of the same shape, such as onKeep and
     * onRemove (both (Any?) -> Any?), can trade places and still compile; onImportUris is the only
     * three-argument callback, so only a swap involving it fails. Keep the list in
     * screenContentBody's parameter order, with slot0 to slot2 last.
     */
    @Composable
    operator fun invoke() =
        screenContentBody(
            state, effects, onFinishIntro, onStartSession, onConfirmShare, onImportUrl,
            onCancelTransfer, onDismissTransfer, onApplyShotExpiry, onRememberCaptureExpiry,
            onRememberRecordAudio, onCancelShare, onSetFloatCapture, onSetExpiry, onKeep,
            onEndSession, onRemove, onDismissShotExpiry, onConsumeCaptureHub, onImportUris,
            onConsumeQs, onReplayIntro, onRestore, onCycleTheme, onDeleteForever,
            onRequestCaptureHub, onStartScreenshots, onStartRecording, onOpen, onShare, slot0,
            slot1, slot2,
        )
}
