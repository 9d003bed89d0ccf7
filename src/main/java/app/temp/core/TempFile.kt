package app.temp.core

import kotlinx.serialization.Serializable

/**
 * One temp-file record.
 */
@Serializable
data class TempFile(
    val id: String,
    val sessionId: String? = null,
    val name: String,
    val mime: String,
    val size: Long,
    val addedAt: Long,
    val status: FileStatus,
    val goneAt: Long? = null,
    val kept: Boolean = false,
    val origin: Origin = Origin.IMPORTED,
    val expiresAt: Long? = null,
    val held: Boolean = false
)
