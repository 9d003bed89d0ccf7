package app.temp.prototype.ui

/**
 * Private, so only code in this file can name these destinations.
 */
private sealed interface Dest {
    data object Home : Dest
    data object Session : Dest
    data object Review : Dest
    data object Gone : Dest
    data object Settings : Dest
    data object Quick : Dest
}
