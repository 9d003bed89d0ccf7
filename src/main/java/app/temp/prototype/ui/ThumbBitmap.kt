/*
 * Finds a file's stored thumbnail through the app repository and decodes it into a Compose image,
 * or returns null if none exists.
 */
package app.temp.prototype.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.temp.core.TempFile
import app.temp.prototype.TempApplication

fun loadThumbBitmap(context: Context, file: TempFile): ImageBitmap? {
    // Requires the application context to be a TempApplication, or the cast throws.
    val repository = (context.applicationContext as TempApplication).repository
    val thumb = repository.thumb(file.id)
    if (!thumb.exists()) return null
    // decodeFile yields null for unreadable data, which is returned as null.
    return BitmapFactory.decodeFile(thumb.path)?.asImageBitmap()
}
