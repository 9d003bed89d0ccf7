/*
 * Turns a per-job content-type function into a lookup by index into the transfer job list.
 */
package app.temp.prototype.ui

import app.temp.prototype.transfer.TransferJob

internal class TransferContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<TransferJob>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
