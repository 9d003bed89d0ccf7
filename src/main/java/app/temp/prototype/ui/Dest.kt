package app.temp.prototype.ui

/**
 * Internal, so the screens file can name these destinations.
 */
internal sealed interface Dest {
    data object Home : Dest
    data object Session : Dest
    data object Review : Dest
    data object Gone : Dest
    data object Settings : Dest
    data object Quick : Dest
}
