/*
 * Builds a single lazy-list item showing a fixed hint line, drawn in the palette's muted colour at
 * 13sp in the Outfit font with 8dp padding above and below.
 */
package app.temp.prototype.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun UseInAnotherAppItem(palette: TempPalette): @Composable LazyItemScope.() -> Unit = {
    Text(
        "To use one in another app, choose TEMP in Files.",
        modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
        color = palette.muted,
        fontSize = 13.sp,
        fontFamily = Outfit,
    )
}
