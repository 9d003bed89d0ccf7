/*
 * Writes a small JPEG thumbnail to dest, choosing a decoder by mime type. Images are decoded in
 * two passes with a power-of-two sample size, videos come from ThumbnailUtils, and a PDF's first
 * page is rendered 256 wide. Whatever bitmap results is compressed at quality 82 and then
 * recycled. An unsupported type or a failed decode returns without creating dest.
 */
package app.temp.prototype.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.media.ThumbnailUtils
import android.os.ParcelFileDescriptor
import android.util.Size
import app.temp.core.OwnedPaths
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Writes small JPEG thumbnails for images, videos and PDFs. */
object Thumbs {

    @Throws(IOException::class)
    fun write(
        source: File,
        mime: String,
        dest: File,
        root: File,
    ) {
        // Runs before any decoding or writing, so the ownership check on dest comes first.
        OwnedPaths.assertOwned(root, dest)
        val bitmap = when {
            mime.startsWith("image/") -> source
                .let { file ->
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // This first pass decodes only the bounds into opts, without pixels.
                    BitmapFactory.decodeFile(file.path, opts)
                    // Unreadable bounds yield null, so write returns without creating dest.
                    if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                        return@let null
                    }
                    var sample = 1
                    // The sample doubles until both sides are at most 512. For example, 4000x3000
                    // tries 1, 2 and 4 and stops at 8, giving about 500x375.
                    while (opts.outWidth / sample > 512 || opts.outHeight / sample > 512) {
                        sample *= 2
                    }
                    BitmapFactory.decodeFile(
                        file.path,
                        BitmapFactory.Options().apply { inSampleSize = sample },
                    )
                }

            // Size(256, 256) is the target size; an IOException from ThumbnailUtils propagates out
            // of write.
            mime.startsWith("video/") -> ThumbnailUtils.createVideoThumbnail(source, Size(256, 256), null)

            // The case-insensitive extension check also catches PDFs whose mime is not
            // application/pdf.
            mime == "application/pdf" || source.name.endsWith(".pdf", true) -> pdf(source)

            else -> null
        } ?: return
        // If the directory still cannot be created, FileOutputStream throws.
        dest.parentFile?.mkdirs()
        FileOutputStream(dest).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 82, it) }
        // The bitmap is recycled only after the stream has been closed, so compress has finished
        // with it.
        bitmap.recycle()
    }

    @Throws(IOException::class)
    private fun pdf(source: File): Bitmap? = ParcelFileDescriptor
        .open(source, ParcelFileDescriptor.MODE_READ_ONLY)
        .use { fd ->
            PdfRenderer(fd).use { renderer ->
                if (renderer.pageCount < 1) {
                    // This non-local return leaves pdf through both use blocks, so the renderer
                    // and the descriptor are still closed.
                    return null
                }
                // First page at 256 wide, height scaled, e.g. a 612x792 page gives 256x331; width
                // is floored at 1 to avoid division by zero. The page is drawn on white, since the
                // JPEG would turn a transparent background black.
                renderer.openPage(0).use { page ->
                    Bitmap.createBitmap(
                        256,
                        (256f * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888,
                    ).also {
                        it.eraseColor(Color.WHITE)
                        page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
}
