package app.temp.core

import kotlinx.serialization.Serializable

/**
 * Czysta domena: bez Android-API.
 */
@Serializable
data class TempSession(
    val id: String,
    val name: String,
    val createdAt: Long,
    val status: SessionStatus,
)
