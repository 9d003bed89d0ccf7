// Stand-in for the device's media provider (authority "media"), which Robolectric does not have.
// It keeps what Keeper.export inserts and writes: each row's columns in memory, its bytes in a
// file under the test's cache folder. Runs and tests register it with
// Robolectric.setupContentProvider(StubMediaProvider::class.java, "media").
package app.temp.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class StubMediaProvider : ContentProvider() {
    private val rows = linkedMapOf<Long, ContentValues>()
    private var next = 1L

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = next++
        rows[id] = ContentValues(values ?: ContentValues()).apply { put(MediaStore.MediaColumns._ID, id) }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        // The selection is ignored and only the id at the end of the uri picks the row, where
        // MediaStore also applies the selection.
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let(row::putAll)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        blob(id).delete()
        return if (rows.remove(id) != null) 1 else 0
    }

    /** Every row, whatever the collection: its columns plus "bytes", the length written. */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        args: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        // The projection, the selection and the sort order are all ignored and all of these
        // columns always come back, where MediaStore honours them.
        val columns = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.IS_PENDING, "bytes",
        )
        return MatrixCursor(columns).apply {
            rows.forEach { (id, row) ->
                addRow(columns.dropLast(1).map { row.get(it) } + blob(id).length())
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri)
        // An unknown id throws IllegalStateException here, where MediaStore's openFile throws
        // FileNotFoundException.
        check(rows.containsKey(id)) { "No such media row" }
        return ParcelFileDescriptor.open(blob(id), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    private fun blob(id: Long) = File(context!!.cacheDir, "stub-media").apply { mkdirs() }.resolve("$id")
}
