package app.temp.prototype.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import app.temp.core.TempFile

/** Grid item linking to the gone files. */
internal class GoneLinkItem(private val gone: List<TempFile>, private val onGone: () -> Unit) {
    /**
     * The count is the gone list's size at construction. An empty list passes 0.
     */
    @Composable
    operator fun invoke(item: LazyGridItemScope) { GoneLink(gone.size, onGone) }
}

/**
 * Passes GoneLink only how many files are gone, not the files.
 * The list form: named apart from the grid class, whose constructor takes the same arguments.
 */
internal fun GoneLinkListItem(
    gone: List<TempFile>,
    onGone: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    GoneLink(gone.size, onGone)
}
