package app.temp.core

/**
 * What ending a session does to its captures (pure): the ids to export and the ids to clear.
 */
data class EndPlan(
    val sessionId: String,
    val exportIds: List<String>,
    val clearIds: List<String>,
)
