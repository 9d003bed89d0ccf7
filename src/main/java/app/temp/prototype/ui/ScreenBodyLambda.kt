package app.temp.prototype.ui

import androidx.compose.runtime.Composable
import app.temp.core.VaultSnapshot
import app.temp.prototype.capture.CaptureLive

/** Composable content lambda from TempScreens. */
internal class ScreenBodyLambda(
    private val snapshot: VaultSnapshot,
    private val items: List<*>,
    private val onAction0: () -> Any?,
    private val onAction1: () -> Any?,
    private val onAction2: () -> Any?,
    private val onValue0: (Any?) -> Any?,
    private val onValue1: (Any?) -> Any?,
    private val onValue2: (Any?) -> Any?,
    private val onValue3: (Any?) -> Any?,
    private val onValue4: (Any?) -> Any?,
    private val onValue5: (Any?) -> Any?,
    private val onValue6: (Any?) -> Any?,
    private val onAction3: () -> Any?,
    private val capture: CaptureLive,
    private val onAction4: () -> Any?,
    private val onAction5: () -> Any?,
    private val slot0: Int,
    private val slot1: Int,
) {
    /**
     * Forwards every captured value to screenBody in constructor order. Same-typed callbacks and
     * slot0/slot1 would still compile if swapped, so the order must match the parameters.
     */
    @Composable
    operator fun invoke() =
        screenBody(
            snapshot, items, onAction0, onAction1, onAction2, onValue0, onValue1, onValue2, onValue3,
            onValue4, onValue5, onValue6, onAction3, capture, onAction4, onAction5, slot0, slot1,
        )
}
