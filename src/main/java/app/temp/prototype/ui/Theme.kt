/*
 * Defines the light and dark color sets and the bundled font families, and exposes the active
 * palette through a composition local that defaults to the light set. Both palettes share the same
 * accent and onAccent colors and differ only in the neutral tones.
 */
package app.temp.prototype.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import app.temp.prototype.R

val LightPalette =
    TempPalette(
        bg = Color(0xFFF6F1E6),
        surface = Color(0xFFFFFCF6),
        ink = Color(0xFF12110E),
        muted = Color(0xFF6E675C),
        line = Color(0xFFE4D8C6),
        accent = Color(0xFFE23D1A),
        onAccent = Color(0xFFFFF7F3),
        soft = Color(0xFFEFE4D4),
        dark = false,
    )

/**
 * The dark bg is the light ink and the dark ink is the light bg, so text and background swap
 * between themes.
 */
val DarkPalette =
    TempPalette(
        bg = Color(0xFF12110E),
        surface = Color(0xFF1C1A16),
        ink = Color(0xFFF6F1E6),
        muted = Color(0xFFB7AFA2),
        line = Color(0xFF2E2A24),
        accent = Color(0xFFE23D1A),
        onAccent = Color(0xFFFFF7F3),
        soft = Color(0xFF26221C),
        dark = true,
    )

/**
 * A static local recomposes everything below the provider when the provided palette changes; reads
 * with no provider get LightPalette.
 */
val LocalPalette = staticCompositionLocalOf { LightPalette }

// Bundled typefaces from res/font.
val Outfit =
    FontFamily(
        Font(R.font.outfit_regular, FontWeight.Normal),
        Font(R.font.outfit_medium, FontWeight.Medium),
        Font(R.font.outfit_semibold, FontWeight.SemiBold),
        Font(R.font.outfit_bold, FontWeight.Bold),
    )

/**
 * Only SemiBold and Bold are bundled, so any other weight requested for Fraunces is matched to one
 * of these two.
 */
val Fraunces =
    FontFamily(
        Font(R.font.fraunces_semibold, FontWeight.SemiBold),
        Font(R.font.fraunces_bold, FontWeight.Bold),
    )
