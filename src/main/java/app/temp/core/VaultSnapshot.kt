/*
 * Serializable vault state; every field has a default, so VaultSnapshot() builds an empty one.
 */
package app.temp.core

import kotlinx.serialization.Serializable

@Serializable
data class VaultSnapshot(
    val sessions: List<TempSession> = emptyList(),
    val files: List<TempFile> = emptyList(),
    val clearedBytes: Long = 0L,
    val stats: TempStats = TempStats(),
)
