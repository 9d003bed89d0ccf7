package app.temp.core

import kotlinx.serialization.Serializable

/** Liczniki sesji. */
@Serializable
data class TempStats(
    val temped: Int = 0,
    val expired: Int = 0,
    val notKeptBytes: Long = 0,
    val kept: Int = 0,
)
