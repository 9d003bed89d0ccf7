/*
 * Turns an incoming share or text intent into the uris or text it carries, and asks a
 * ContentResolver for a uri's display name, type and size. Every lookup falls back instead of
 * failing: missing columns, null cursors and provider exceptions become a default name,
 * application/octet-stream, or -1.
 */
package app.temp.prototype.data

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.IntentCompat
import app.temp.core.firstHttpUrl
import java.io.File
import java.util.Locale

/** Reads what a share or PROCESS_TEXT intent carries, and what a resolver says about a uri. */
object Intake {

    /** The content/file uris of ACTION_SEND or ACTION_SEND_MULTIPLE, each once. */
    fun uris(intent: Intent): List<Uri> {
        val found = mutableListOf<Uri>()
        when (intent.action) {
            Intent.ACTION_SEND ->
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                    ?.let(found::add)
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                    ?.let { list -> found += list.filterNotNull() }
        }
        // Some apps fill only the ClipData.
        if (found.isEmpty()) {
            // ClipData is read only when the extras gave nothing, so a uri present in both places
            // is not taken twice; distinct below removes any other repeats.
            intent.clipData?.let { clip ->
                for (index in 0 until clip.itemCount) clip.getItemAt(index).uri?.let(found::add)
            }
        }
        // The scheme is lowercased so CONTENT passes as well as content; http and every other
        // scheme are dropped, and distinct keeps the order of first occurrence.
        return found.filter { it.scheme?.lowercase(Locale.ROOT) in setOf("content", "file") }.distinct()
    }

    fun sharedUrl(intent: Intent): String? = firstHttpUrl(sharedText(intent))

    /**
     * PROCESS_TEXT wins when both extras are present.
     */
    fun sharedText(intent: Intent): String? =
        (intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
            ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT))?.toString()

    /**
     * Example: with no display name and a path ending in /docs/a.pdf the name is a.pdf; a blank
     * name and no path segment give file.
     */
    fun displayName(resolver: ContentResolver, uri: Uri): String =
        queryColumn(resolver, uri, OpenableColumns.DISPLAY_NAME)?.takeIf(String::isNotBlank)
            ?: uri.lastPathSegment?.takeIf(String::isNotBlank)
            ?: "file"

    /** The provider's type, else one from the name's extension. */
    fun mime(resolver: ContentResolver, uri: Uri, name: String): String =
        runCatching { resolver.getType(uri) }.getOrNull()?.takeIf(String::isNotBlank)
            ?: name.substringAfterLast('.', "").lowercase(Locale.ROOT).takeIf(String::isNotEmpty)
                ?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
            ?: "application/octet-stream"

    /** The size in bytes, -1 when unknown. */
    fun size(resolver: ContentResolver, uri: Uri): Long {
        // File uris skip the resolver and stat the file directly; a directory or a missing path
        // gives -1.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path?.let(::File)?.takeIf { it.isFile }?.length() ?: -1L
        }
        // The size column is read as text and parsed, so a non-numeric value also gives -1.
        return queryColumn(resolver, uri, OpenableColumns.SIZE)?.toLongOrNull() ?: -1L
    }

    /**
     * Gives the first row's value for the one column, or null when the provider returns no cursor,
     * lacks the column, has no rows, holds null there, or throws; use closes the cursor either
     * way.
     */
    private fun queryColumn(resolver: ContentResolver, uri: Uri, column: String): String? =
        runCatching {
            resolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(column)
                if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) {
                    cursor.getString(index)
                } else null
            }
        }.getOrNull()
}
