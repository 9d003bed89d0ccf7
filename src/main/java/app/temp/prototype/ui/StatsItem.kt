package app.temp.prototype.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import app.temp.core.VaultSnapshot

/** Grid item showing the vault stats. */
internal class StatsItem(private val snapshot: VaultSnapshot) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // Shows the stats of the snapshot given at construction. Newer stats need a new instance.
        StatsBlock(snapshot.stats)
    }
}

/**
 * Item body that shows only the stats part of the snapshot.
 * The list form: named apart from the grid class, whose constructor takes the same arguments.
 */
internal fun StatsListItem(snapshot: VaultSnapshot): @Composable LazyItemScope.() -> Unit = {
    StatsBlock(snapshot.stats)
}
