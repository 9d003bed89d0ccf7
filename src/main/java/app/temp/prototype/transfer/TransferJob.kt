package app.temp.prototype.transfer

/** One row of the transfer rail: a request's source and how far its copy has got. */
data class TransferJob(
    val id: String,
    val sourceKey: String,
    val uri: String?,
    val url: String?,
    val name: String,
    val state: TransferState = TransferState.STARTING,
    val done: Long = 0L,
    val total: Long = -1L,
    val startedAt: Long,
    val message: String? = null,
)
