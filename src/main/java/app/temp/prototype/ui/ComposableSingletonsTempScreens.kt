/*
 * Keeps fixed item bodies for lazy layouts as top-level composable lambda values: an empty-state
 * card and a 24 dp bottom spacer, each in a grid form and a list form.
 */
package app.temp.prototype.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Grid item shown when there is no media; its text says the items are the same files, not copies.
 */
internal val emptyMediaItem: @Composable LazyGridItemScope.() -> Unit =
    @Composable {
        EmptyCard(
            "No pictures or videos in TEMP yet. Screenshots, recordings, and shared photos show up here. They are the same files, not copies.",
        )
    }

internal val gridEndSpacer: @Composable LazyGridItemScope.() -> Unit =
    @Composable {
        Spacer(Modifier.height(24.dp))
    }

/**
 * List counterpart of the grid values, typed for LazyItemScope so it can go straight into a lazy
 * list item.
 */
internal val emptyHomeItem: @Composable LazyItemScope.() -> Unit =
    @Composable {
        EmptyHome()
    }

internal val listEndSpacer: @Composable LazyItemScope.() -> Unit =
    @Composable {
        Spacer(Modifier.height(24.dp))
    }
