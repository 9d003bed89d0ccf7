/*
 * Builds the lazy-list item lambda that fetches the transfer job at an index and renders it as a
 * TransferCard with the cancel, retry and dismiss callbacks.
 */
package app.temp.prototype.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.temp.prototype.transfer.TransferJob

internal fun TransferItemContent(
    items: List<TransferJob>,
    onCancelTransfer: (TransferJob) -> Unit,
    onRetryTransfer: (TransferJob) -> Unit,
    onDismissTransfer: (TransferJob) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val job = items[i]
    TransferCard(job, onCancelTransfer, onRetryTransfer, onDismissTransfer)
}
