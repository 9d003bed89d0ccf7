/*
 * Turns a per-job key function into a lookup by transfer list index.
 */
package app.temp.prototype.ui

import app.temp.prototype.transfer.TransferJob

internal class TransferItemKey(
    private val key: (Any) -> Any,
    private val items: List<TransferJob>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
