package app.temp.prototype.transfer

/**
 * One source to copy into the vault: a content/file [uri] or a link [url]. [sourceKey] names the
 * source for duplicate checks; a null [expiryMs] takes the default from Settings.
 */
data class TransferRequest(
    val uri: String?,
    val url: String?,
    val sourceKey: String,
    val imported: Boolean,
    val expiryMs: Long? = null,
)
