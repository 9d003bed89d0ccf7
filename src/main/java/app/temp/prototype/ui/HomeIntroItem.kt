/*
 * Adapts the home intro to a grid item: it holds HomeIntro's callbacks, capture state and media,
 * reads the lane from a shared MutableState on each call, and passes only the media count.
 */
package app.temp.prototype.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import app.temp.core.TempFile
import app.temp.prototype.capture.CaptureLive

/** Grid header item: the home intro. */
internal class HomeIntroItem(
    private val onSettings: () -> Unit,
    private val onAdd: () -> Unit,
    private val onCapture: () -> Unit,
    private val captureLive: CaptureLive,
    private val onEndCapture: () -> Unit,
    private val onStopRecording: () -> Unit,
    private val media: List<TempFile>,
    private val laneDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // Writes through lane go to laneDelegate, so the caller's state changes too.
        var lane by laneDelegate
        HomeIntro(onSettings, onAdd, onCapture, captureLive, onEndCapture, onStopRecording, lane, media.size, { lane = it })
    }
}
