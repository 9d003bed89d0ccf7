package app.temp.prototype.ui

import androidx.compose.ui.graphics.Color

// Color set for one theme variant. `onAccent` is the color drawn on top of
// the `accent` surface.
data class TempPalette(
    val bg: Color,
    val surface: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val accent: Color,
    val onAccent: Color,
    val soft: Color,
    val dark: Boolean,
)
