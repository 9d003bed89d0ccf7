/*
 * Closed set of effects, each carrying a single string: a destination or an id.
 */
package app.temp.prototype

sealed interface Effect {
    data class Go(val where: String) : Effect
    data class Open(val id: String) : Effect
    data class Share(val id: String) : Effect
}
