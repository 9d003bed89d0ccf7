/*
 * Exposes the vault to file pickers as one read-only root, "temp", whose directory document "root"
 * lists the live files. A file counts as live when it is ACTIVE, not held, and unexpired, and both
 * queryChildDocuments and live() apply that test. Rows are built as maps keyed by column name and
 * then copied into the cursor in projection order, so any projection works. queryRoots and
 * queryChildDocuments call repo.maintain() before they read state. Opening content requires
 * read-only mode and a readable id, and it goes through Leases.open with a callback to
 * repo.onReaderClosed. Thumbnails fall back to the blob.
 */
package app.temp.prototype.data

import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Point
import android.content.res.AssetFileDescriptor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import app.temp.core.FileStatus
import app.temp.core.TempFile
import app.temp.prototype.R
import java.io.FileNotFoundException

/**
 * TEMP exposed, read-only, to file pickers on the device as a single root listing the vault's
 * live files.
 */
class TempDocumentsProvider : DocumentsProvider() {

    override fun onCreate() = true

    // ----- roots -----

    override fun queryRoots(projection: Array<out String>?): Cursor {
        val cols = projection ?: ROOT_COLS
        val cursor = MatrixCursor(cols)
        // Without a context, the cursor has its columns but no root row.
        val ctx = context ?: return cursor
        Vaults.get(ctx).maintain()
        // Only the keys requested by the projection are copied, so a caller asking for a subset of
        // ROOT_COLS gets just those.
        cursor.row(
            cols,
            mapOf(
                "root_id" to ROOT,
                "document_id" to ROOT_DOC,
                "title" to "TEMP",
                "summary" to "Temporary files",
                "icon" to R.mipmap.ic_launcher,
                "flags" to DocumentsContract.Root.FLAG_LOCAL_ONLY,
                "mime_types" to "*/*",
            ),
        )
        return cursor
    }

    // ----- documents -----

    override fun queryDocument(documentId: String?, projection: Array<out String>?): Cursor {
        val cols = projection ?: DOC_COLS
        val cursor = MatrixCursor(cols)
        when (documentId) {
            // A null id yields an empty cursor rather than an error.
            null -> {}
            ROOT_DOC -> cursor.row(cols, dirRow(ROOT_DOC, "TEMP"))
            else -> live(documentId)?.let { cursor.row(cols, it.row()) }
        }
        return cursor
    }

    override fun queryChildDocuments(
        parentDocumentId: String?,
        projection: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val cols = projection ?: DOC_COLS
        val cursor = MatrixCursor(cols)
        val ctx = context
        if (parentDocumentId == ROOT_DOC && ctx != null) {
            // The listing is tied to this child-documents URI, so a change notified on it prompts
            // pickers to re-query. The authority is built as packageName plus ".documents" and has
            // to match the provider's declared authority for notifications to line up.
            cursor.setNotificationUri(
                ctx.contentResolver,
                DocumentsContract.buildChildDocumentsUri("${ctx.packageName}.documents", ROOT_DOC),
            )
        }
        // Only the root has children; any other parent, including a file id, gets an empty cursor
        // that still has its columns.
        if (parentDocumentId != ROOT_DOC || ctx == null) return cursor
        val repo = Vaults.get(ctx)
        // maintain() runs before state() is read, so the listing reflects whatever it updates.
        repo.maintain()
        val now = System.currentTimeMillis()
        // Newest first, whatever sortOrder is given; files added at 3000 and 1000 are listed as
        // 3000, then 1000.
        repo.state().files
            .filter {
                val expiresAt = it.expiresAt
                it.status == FileStatus.ACTIVE && !it.held &&
                    (expiresAt == null || expiresAt > now)
            }
            .sortedByDescending { it.addedAt }
            .forEach { cursor.row(cols, it.row()) }
        return cursor
    }

    // ----- content streaming -----

    override fun openDocument(
        documentId: String?,
        mode: String?,
        signal: CancellationSignal?,
    ): ParcelFileDescriptor {
        // Only read-only access is allowed.
        if (mode?.contains("w") == true || mode?.contains("t") == true) {
            // Any mode containing w or t is refused, for example "w", "rw" or "wt"; "r" and a null
            // mode pass.
            throw FileNotFoundException("TEMP files are read-only")
        }
        val id = documentId ?: throw FileNotFoundException()
        // Cancellation is checked before any vault access, so a cancelled request opens nothing.
        signal?.throwIfCanceled()
        val ctx = context ?: throw FileNotFoundException()
        val repo = Vaults.get(ctx)
        // This check uses repo.readable, not live(), so the repo decides what may be opened.
        if (repo.readable(id) == null) {
            throw FileNotFoundException("That TEMP file is no longer available")
        }
        val file = repo.blob(id) ?: throw FileNotFoundException("TEMP copy is missing")
        // The descriptor comes from Leases.open with a callback that calls repo.onReaderClosed for
        // this id.
        return Leases.open(file, id) { repo.onReaderClosed(id) }
    }

    override fun openDocumentThumbnail(
        documentId: String?,
        sizeHint: Point?,
        signal: CancellationSignal?,
    ): AssetFileDescriptor {
        val id = documentId ?: throw FileNotFoundException()
        signal?.throwIfCanceled()
        val ctx = context ?: throw FileNotFoundException()
        val repo = Vaults.get(ctx)
        // thumbnails are served only for live files
        live(id) ?: throw FileNotFoundException(id)
        // The thumbnail is used only if it exists and is non-empty; otherwise the original blob is
        // served as the thumbnail.
        val file = repo.thumb(id).takeIf { it.exists() && it.length() > 0 }
            ?: repo.blob(id)
            ?: throw FileNotFoundException(id)
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // The descriptor covers the whole chosen file from offset 0, whatever sizeHint asks for.
        return AssetFileDescriptor(fd, 0, file.length())
    }

    override fun getDocumentType(documentId: String?): String {
        // The root is a directory.
        if (documentId == ROOT_DOC) return DocumentsContract.Document.MIME_TYPE_DIR
        // Null, unknown or no-longer-live ids map to application/octet-stream instead of throwing.
        return documentId?.let { live(it)?.mime } ?: "application/octet-stream"
    }

    /**
     * The root counts as its own child, and any live file is a child of the root; blank or null
     * ids never are.
     */
    override fun isChildDocument(parentDocumentId: String?, documentId: String?): Boolean =
        parentDocumentId == ROOT_DOC && !documentId.isNullOrBlank() &&
            (documentId == ROOT_DOC || live(documentId) != null)

    // ----- internals -----

    private fun live(id: String) = context?.let { ctx ->
        val now = System.currentTimeMillis()
        // This is a linear scan of all files on every call; it returns null when there is no
        // context, the id is absent, or the file is not live.
        Vaults.get(ctx).state().files.firstOrNull {
            val expiresAt = it.expiresAt
            it.id == id && it.status == FileStatus.ACTIVE && !it.held &&
                (expiresAt == null || expiresAt > now)
        }
    }

    private fun dirRow(
        id: String,
        name: String,
    ) = mapOf(
        "document_id" to id,
        "_display_name" to name,
        "mime_type" to DocumentsContract.Document.MIME_TYPE_DIR,
        "last_modified" to System.currentTimeMillis(),
        "flags" to 0,
        "_size" to 0L,
    )

    /**
     * A blank mime is reported as application/octet-stream, and only image and video files
     * advertise thumbnail support.
     */
    private fun TempFile.row() = mapOf(
        "document_id" to id,
        "_display_name" to name,
        "mime_type" to mime.ifBlank { "application/octet-stream" },
        "last_modified" to addedAt,
        "flags" to if (mime.startsWith("image/") || mime.startsWith("video/")) {
            DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL
        } else {
            0
        },
        "_size" to size,
    )

    private fun MatrixCursor.row(
        cols: Array<out String>,
        values: Map<String, Any?>,
    ) {
        val row = newRow()
        // Columns missing from the map get null; for example, a projection asking for "summary" on
        // a document row gets null there.
        for (column in cols) row.add(column, values[column])
    }

    companion object {
        /**
         * This is the root id in the roots table, while ROOT_DOC is the document id of its
         * directory.
         */
        private const val ROOT = "temp"
        private const val ROOT_DOC = "root"
        private val ROOT_COLS = arrayOf(
            DocumentsContract.Root.COLUMN_ROOT_ID,
            DocumentsContract.Root.COLUMN_DOCUMENT_ID,
            DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_SUMMARY,
            DocumentsContract.Root.COLUMN_ICON,
            DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_MIME_TYPES,
        )
        /**
         * This is the default document projection, used when the caller passes null.
         */
        private val DOC_COLS = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE,
        )
    }
}
