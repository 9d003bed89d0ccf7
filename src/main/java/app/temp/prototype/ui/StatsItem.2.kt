package app.temp.prototype.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.temp.core.VaultSnapshot

/**
 * Item body that shows only the stats part of the snapshot.
 */
private fun StatsItem(snapshot: VaultSnapshot): @Composable LazyItemScope.() -> Unit = {
    StatsBlock(snapshot.stats)
}
