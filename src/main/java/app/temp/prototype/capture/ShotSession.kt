/*
 * Holds the live capture in one process-wide StateFlow; only this package can replace it through
 * update, and screens collect the read-only live view.
 */
package app.temp.prototype.capture

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The live capture that ShotService runs, for the screens to show. */
object ShotSession {
    private val _live = MutableStateFlow(CaptureLive())
    val live: StateFlow<CaptureLive> = _live.asStateFlow()

    internal fun update(next: CaptureLive) { _live.value = next }
}
