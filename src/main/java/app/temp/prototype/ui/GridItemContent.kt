/*
 * Builds the lazy-grid cell lambda that renders each file as a GalleryTile; a click writes that
 * file's id into the shared MutableState, so composables reading it recompose.
 */
package app.temp.prototype.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.temp.core.TempFile

internal fun GridItemContent(
    items: List<TempFile>,
    previewIdState: MutableState<String?>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val file = items[index]
    // Tapping a tile opens its preview
    GalleryTile(file) { previewIdState.value = file.id }
}
