/*
 * Draws one row of the gone files, picked by index from items: the file's body with a recovery
 * label worked out from its goneAt and the now given at construction, then Restore and Delete
 * permanently buttons that pass that same file to the caller's callbacks.
 */
package app.temp.prototype.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.temp.core.TempFile
import app.temp.core.recoveryLabel

/**
 * A Gone-section row body: FileBody with the recovery label, then the
 * Restore / Delete permanently buttons.
 */
internal class GoneScreenItemContent(
    private val items: List<TempFile>,
    private val now: Long,
    private val onRestore: (TempFile) -> Unit,
    private val onDelete: (TempFile) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val f = items[index]
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A file with no goneAt gets a null display label instead of a recovery label.
            FileBody(f, display = f.goneAt?.let { recoveryLabel(it, now) })
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SmallButton("Restore", { onRestore(f) })
                SmallButton("Delete permanently", { onDelete(f) }, true)
            }
        }
    }
}
