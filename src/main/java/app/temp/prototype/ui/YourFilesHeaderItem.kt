/*
 * Builds the list header: the same home intro as the grid header, followed by a "Your TEMP files"
 * heading coloured from the palette. The lane is read from and written back to a MutableState held
 * by the caller, so a lane picked in the intro is shared with whoever owns that state.
 */
package app.temp.prototype.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.temp.core.TempFile
import app.temp.prototype.capture.CaptureLive

/** List header item: the home intro followed by the "Your TEMP files" heading. */
internal class YourFilesHeaderItem(
    private val onSettings: () -> Unit,
    private val onAdd: () -> Unit,
    private val onCapture: () -> Unit,
    private val captureLive: CaptureLive,
    private val onEndCapture: () -> Unit,
    private val onStopRecording: () -> Unit,
    private val media: List<TempFile>,
    private val palette: TempPalette,
    private val laneDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        var lane by laneDelegate
        // HomeIntro gets only media.size and a callback that writes the new lane into
        // laneDelegate.
        HomeIntro(onSettings, onAdd, onCapture, captureLive, onEndCapture, onStopRecording, lane, media.size, { lane = it })
        Text(
            "Your TEMP files", Modifier.padding(bottom = 6.dp),
            color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Outfit,
        )
    }
}
