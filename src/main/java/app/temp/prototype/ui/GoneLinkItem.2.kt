package app.temp.prototype.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.temp.core.TempFile

/**
 * Passes GoneLink only how many files are gone, not the files.
 */
private fun GoneLinkItem(
    gone: List<TempFile>,
    onGone: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    GoneLink(gone.size, onGone)
}
