/*
 * Adapts a per-file span function to the grid's scope-and-index form, running it on the file at
 * that index with the scope as receiver.
 */
package app.temp.prototype.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridSpan(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<app.temp.core.TempFile>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        with(scope) { span(items[i]) }
}
