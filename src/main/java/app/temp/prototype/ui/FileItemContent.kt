/*
 * Builds the lazy-list item lambda that fetches the file at an index and renders it as a FileCard
 * wired to the open, share, keep and remove callbacks.
 */
package app.temp.prototype.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.temp.core.TempFile

internal fun FileItemContent(
    items: List<TempFile>,
    onOpen: (TempFile) -> Unit,
    onShare: (TempFile) -> Unit,
    onKeep: (TempFile) -> Unit,
    onRemove: (TempFile) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val file = items[i]
    FileCard(file, onOpen, onShare, onKeep, onRemove)
}
