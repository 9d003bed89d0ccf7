/*
 * Pairs a vault snapshot with the ids of purged entries.
 */
package app.temp.core

data class Purge(
    val snapshot: VaultSnapshot,
    val purgedIds: List<String>,
)
