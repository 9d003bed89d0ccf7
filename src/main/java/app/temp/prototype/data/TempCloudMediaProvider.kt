/*
 * Serves the vault's live images and videos to the system photo picker. media() reads the vault
 * state and keeps only live image and video entries. onGetMediaCollectionInfo reports the newest
 * addedAt as the sync generation, and onQueryMedia returns only entries added after the generation
 * the picker sends back. Every returned cursor carries the collection id "temp" in its extras.
 * Previews open a thumbnail or the blob directly, while full media goes through Leases.open with a
 * callback that calls repo.onReaderClosed.
 */
package app.temp.prototype.data

import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.CloudMediaProvider
import android.provider.CloudMediaProviderContract
import app.temp.core.FileStatus
import app.temp.core.TempFile
import java.io.File
import java.io.FileNotFoundException

/**
 * The system photo picker's data source (API 33+). It exposes ACTIVE images and videos in the picker.
 */
class TempCloudMediaProvider : CloudMediaProvider() {

    override fun onCreate() = true

    override fun onGetMediaCollectionInfo(extras: Bundle): Bundle {
        // The generation is the largest addedAt, or 0L when nothing is live; with files added at
        // 1000 and 2500 it is 2500.
        val generation = media().maxOfOrNull { it.addedAt } ?: 0L
        return Bundle().apply {
            putString(CloudMediaProviderContract.MediaCollectionInfo.MEDIA_COLLECTION_ID, "temp")
            putString(CloudMediaProviderContract.MediaCollectionInfo.ACCOUNT_NAME, "TEMP")
            putLong(CloudMediaProviderContract.MediaCollectionInfo.LAST_MEDIA_SYNC_GENERATION, generation)
        }
    }

    override fun onQueryMedia(extras: Bundle): Cursor {
        // A missing extra defaults to 0L, so every live entry with addedAt above 0 is returned; a
        // picker that passes 2500 gets only entries added after 2500.
        val since = extras.getLong(CloudMediaProviderContract.EXTRA_SYNC_GENERATION, 0L)
        val cursor = MatrixCursor(
            arrayOf(
                CloudMediaProviderContract.MediaColumns.ID,
                CloudMediaProviderContract.MediaColumns.DATE_TAKEN_MILLIS,
                CloudMediaProviderContract.MediaColumns.SYNC_GENERATION,
                CloudMediaProviderContract.MediaColumns.MIME_TYPE,
                CloudMediaProviderContract.MediaColumns.SIZE_BYTES,
                CloudMediaProviderContract.MediaColumns.DURATION_MILLIS,
                CloudMediaProviderContract.MediaColumns.STANDARD_MIME_TYPE_EXTENSION
            )
        )
        media().filter { it.addedAt > since }.forEach {
            // Values must follow the column order above; addedAt fills both the date-taken and
            // sync-generation columns, which keeps each row's generation in line with the
            // collection info.
            cursor.addRow(arrayOf(it.id, it.addedAt, it.addedAt, it.mime, it.size, 0L, 0))
        }
        return cursor.also { it.extras = collectionExtras() }
    }

    /**
     * Deletions are never reported: the cursor has only the ID column and no rows, but it still
     * carries the collection extras.
     */
    override fun onQueryDeletedMedia(extras: Bundle): Cursor =
        MatrixCursor(arrayOf(CloudMediaProviderContract.MediaColumns.ID)).also { it.extras = collectionExtras() }

    // The picker ignores a cursor unless it carries the MEDIA_COLLECTION_ID of onGetMediaCollectionInfo.
    private fun collectionExtras() = Bundle().apply {
        // This must equal the MEDIA_COLLECTION_ID put in onGetMediaCollectionInfo.
        putString(CloudMediaProviderContract.EXTRA_MEDIA_COLLECTION_ID, "temp")
    }

    override fun onOpenPreview(mediaId: String, size: Point, extras: Bundle?, signal: CancellationSignal?): AssetFileDescriptor {
        // thumbOrBlob gives null for an unreadable id, or when there is no usable thumbnail and no
        // blob, so either case becomes FileNotFoundException.
        val file = thumbOrBlob(mediaId) ?: throw FileNotFoundException(mediaId)
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // The whole file is exposed from offset 0, with its length taken at open time.
        return AssetFileDescriptor(descriptor, 0L, file.length())
    }

    override fun onOpenMedia(mediaId: String, extras: Bundle?, signal: CancellationSignal?): ParcelFileDescriptor {
        // context!! throws if the provider has no context yet.
        val repo = Vaults.get(context!!)
        // Only a readable file is served, and its reader is counted like the other providers' ones.
        if (repo.readable(mediaId) == null) throw FileNotFoundException(mediaId)
        // Readability is checked before the blob is fetched, so a readable id with no blob is
        // still reported as not found.
        val file = repo.blob(mediaId) ?: throw FileNotFoundException(mediaId)
        return Leases.open(file, mediaId) { repo.onReaderClosed(mediaId) }
    }

    private fun thumbOrBlob(id: String): File? {
        val repo = Vaults.get(context!!)
        // An unreadable id gets no preview even when a thumbnail file exists.
        if (repo.readable(id) == null) return null
        val thumb = repo.thumb(id)
        return when {
            // A zero-length thumbnail counts as absent, and the blob is served instead.
            thumb.exists() && thumb.length() > 0L -> thumb
            else -> repo.blob(id)
        }
    }

    /**
     * Only the live (ACTIVE, not held, not expired) image/video subset reaches the picker; any
     * failure yields an empty list.
     */
    private fun media(): List<TempFile> = runCatching {
        // now is read once, so every file is judged against the same instant; an expiresAt equal
        // to now counts as expired.
        val now = System.currentTimeMillis()
        Vaults.get(context!!).state().files.filter {
            val expiresAt = it.expiresAt
            it.status == FileStatus.ACTIVE && !it.held && (expiresAt == null || expiresAt > now) &&
                (it.mime.startsWith("image/") || it.mime.startsWith("video/"))
        }
    }.getOrDefault(emptyList())

    companion object {
        const val MIN_SDK = Build.VERSION_CODES.TIRAMISU
    }
}
