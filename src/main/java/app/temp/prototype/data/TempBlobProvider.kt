package app.temp.prototype.data

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import app.temp.core.TempFile
import java.io.FileNotFoundException

/** Read-only content:// access to files in TEMP. */
class TempBlobProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? {
        val id = fileId(uri) ?: return null
        val temp = Vaults.get(context ?: return null)
        return temp.state().files.firstOrNull { it.id == id }?.mime
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Any mode containing "w" or "t" is refused, so only plain reads such as "r" get through.
        if (mode.contains("w") || mode.contains("t")) throw FileNotFoundException("TEMP files are read-only")
        val id = fileId(uri) ?: throw FileNotFoundException()
        val app = context ?: throw FileNotFoundException()
        val temp = Vaults.get(app)
        // The file must still pass readable and have a blob on disk before a descriptor is opened.
        if (temp.readable(id) == null) throw FileNotFoundException("File is no longer in TEMP")
        val file = temp.blob(id) ?: throw FileNotFoundException("TEMP copy is missing")
        // Leases adds one to the id's count now. When the count falls back to zero, onReaderClosed
        // runs.
        return Leases.open(file, id) { temp.onReaderClosed(id) }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val id = fileId(uri) ?: return null
        val app = context ?: return null
        val file: TempFile = Vaults.get(app).state().files.firstOrNull { it.id == id } ?: return null
        // Without a projection, only the name and size columns are returned. The MIME type appears
        // only when asked for, and unknown columns hold null.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { column ->
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> file.name
                    OpenableColumns.SIZE -> file.size
                    MediaStore.MediaColumns.MIME_TYPE -> file.mime
                    else -> null
                }
            }.toTypedArray())
        }
    }

    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * For /file/abc/photo.jpg the id is "abc". Any other path falls back to its last segment,
         * and an empty path gives null.
         */
        fun fileId(uri: Uri): String? = uri.pathSegments.let { segments ->
            if (segments.size >= 2 && segments[0] == "file") segments[1] else uri.lastPathSegment
        }
    }
}
