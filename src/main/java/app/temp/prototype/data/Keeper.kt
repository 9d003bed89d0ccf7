package app.temp.prototype.data

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import app.temp.core.Vault
import app.temp.core.TempFile
import app.temp.core.keepFolder
import java.io.File

/**
 * Moves things inside TEMP out to other places.
 *
 * [export] saves a real copy through MediaStore. [shareIntent] / [viewIntent]
 * hand out a content:// URI instead of a path, so the file itself stays in
 * TEMP's own storage.
 */
object Keeper {

    /**
     * Saves a copy of [blob] into the MediaStore collection that matches the
     * file's MIME type (Downloads for anything else). The entry stays pending
     * until the bytes are written and is removed again if writing fails.
     */
    fun export(context: Context, file: TempFile, blob: File): Uri {
        // A null or blank MIME type becomes application/octet-stream, which also sends the copy to
        // Downloads.
        val resolver = context.contentResolver
        val type = file.mime?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        val collection = when {
            type.startsWith("image/") -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            type.startsWith("video/") -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            type.startsWith("audio/") -> MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, Vault.exportName(file.name))
            put(MediaStore.MediaColumns.MIME_TYPE, type)
            put(MediaStore.MediaColumns.RELATIVE_PATH, keepFolder(type))
            // The entry stays hidden from other apps while pending, so a half-written copy is
            // never visible.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // insert returns null on failure. Nothing exists yet, so no cleanup is needed before
        // throwing.
        val target = resolver.insert(collection, values)
            ?: throw IllegalStateException("Could not save a copy on this phone")

        return try {
            // A null stream counts as a failure, so the catch below still deletes the pending
            // entry.
            resolver.openOutputStream(target)?.use { output ->
                blob.inputStream().use { input ->
                    input.copyTo(output)
                }
            } ?: throw IllegalStateException("Could not write the kept copy")

            val ready = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            // The pending flag is cleared only after the whole blob has been copied.
            resolver.update(target, ready, null, null)
            target
        } catch (failure: Exception) {
            // Cleanup errors are swallowed so that the original failure is the one rethrown.
            runCatching { resolver.delete(target, null, null) }
            throw failure
        }
    }

    /** content:// URI for a single file. No path, no copy. */
    fun shareUri(context: Context, file: TempFile): Uri =
        Uri.parse(
            "content://${context.packageName}.blobs/file/${file.id}/${
                Uri.encode(file.name.takeIf { it.isNotBlank() } ?: "file")
            }"
        )

    fun shareIntent(context: Context, file: TempFile): Intent {
        val uri = shareUri(context, file)
        val type = file.mime?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        // For ACTION_SEND the URI sits in an extra, not in data. The read flag only reaches it
        // through this clip.
        val clip = ClipData.newUri(context.contentResolver, file.name, uri)

        val intent = Intent(Intent.ACTION_SEND).apply {
            this.type = type
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TITLE, file.name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = clip
        }

        // The chooser is a separate Intent, so it gets its own clip and read flag.
        return Intent.createChooser(intent, "Share").apply {
            clipData = ClipData.newUri(context.contentResolver, file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun viewIntent(context: Context, file: TempFile): Intent {
        val uri = shareUri(context, file)
        val type = file.mime?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, type)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newUri(context.contentResolver, file.name, uri)
        }
        return Intent.createChooser(intent, "Open").apply {
            clipData = ClipData.newUri(context.contentResolver, file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
