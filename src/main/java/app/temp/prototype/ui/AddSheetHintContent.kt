/*
 * Draws a muted hint line under caller-supplied content, reading the shared link state each time
 * it composes, so the hint is emitted only while that string has no characters.
 */
package app.temp.prototype.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp

/** Wraps AddSheet's inner content and shows a placeholder while the link is empty. */
internal class AddSheetHintContent(
    private val palette: TempPalette,
    private val link: MutableState<String>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // Both children sit at the top-start corner, and inner() is emitted after the hint so it
        // draws over it.
        Box(contentAlignment = Alignment.TopStart) {
            if (link.value.isEmpty()) {
                Text(text = "https://\u2026/file.pdf", color = palette.muted, fontSize = 16.sp, fontFamily = Outfit)
            }
            inner()
        }
    }
}
