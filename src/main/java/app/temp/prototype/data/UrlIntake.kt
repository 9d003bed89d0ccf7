package app.temp.prototype.data

import app.temp.core.firstHttpUrl
import app.temp.core.isBlockedHost
import app.temp.core.isHtmlContent
import app.temp.core.isOrdinaryPageUrl
import app.temp.core.transferFailureLabel
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/**
 * Opens a direct http(s) link as a readable stream.
 *
 * It is deliberately constrained:
 *  - https/http only, and never a host that [isBlockedHost] refuses;
 *  - redirects are followed a bounded number of hops, re-validating each destination;
 *  - the body is capped at [MAX_BYTES], including when the server reports no Content-Length;
 *  - HTML is rejected.
 */
object UrlIntake {

    /** The hard cap, a gigabyte. */
    const val MAX_BYTES: Long = 1024L * 1024 * 1024

    private const val MAX_HOPS = 5
    private const val CONNECT_TIMEOUT_MS = 20_000
    // A slow link is allowed, but never indefinitely.
    private const val READ_TIMEOUT_MS = 120_000

    /** A connected, validated download, still open for reading. */
    data class Remote(
        val name: String,
        val mime: String,
        val length: Long,
        val stream: InputStream,
        val close: () -> Unit,
    )

    /**
     * Open a stream for [rawUrl]. The caller owns [Remote.close].
     */
    fun open(rawUrl: String): Remote {
        var url = firstHttpUrl(rawUrl) ?: throw IllegalStateException("That isn't a file link.")
        if (isOrdinaryPageUrl(url)) throw IllegalStateException("Received a webpage link, not a file.")

        /**
         * Each pass handles one hop. A redirect jumps to the next pass, so a sixth redirect ends
         * the loop and reaches the "too many times" error below.
         */
        repeat(MAX_HOPS) {
            val parsed = try {
                URI(url)
            } catch (_: Throwable) {
                throw IllegalStateException("That link couldn't be read.")
            }
            // A missing scheme gives null, which is not in the set, so it is refused too.
            if (parsed.scheme?.lowercase(Locale.ROOT) !in setOf("https", "http")) {
                throw IllegalStateException("TEMP only downloads http and https links.")
            }
            val host = parsed.host ?: throw IllegalStateException("That link has no host.")
            if (isBlockedHost(host)) throw IllegalStateException("TEMP won't download from that address.")

            val connection = (parsed.toURL().openConnection() as HttpURLConnection).apply {
                // Redirects are followed by hand so every destination goes through the scheme and
                // blocked-host checks again.
                instanceFollowRedirects = false
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                setRequestProperty("User-Agent", "TEMP/0")
                setRequestProperty("Accept", "*/*")
            }

            try {
                connection.connect()
            } catch (error: Exception) {
                connection.disconnect()
                // Only these two labels are shown as they are. Any other failure gets a generic
                // message.
                when (val label = transferFailureLabel(error.message)) {
                    "Source timed out", "Connection aborted" -> throw IllegalStateException(label)
                    else -> throw IllegalStateException("Couldn't reach that link.")
                }
            }

            val code = connection.responseCode
            if (code in 300..399) {
                val location = connection.getHeaderField("Location") ?: run {
                    connection.disconnect()
                    throw IllegalStateException("The link redirected nowhere.")
                }
                url = try {
                    parsed.resolve(location).toString()
                } catch (_: Throwable) {
                    connection.disconnect()
                    throw IllegalStateException("The link redirected nowhere.")
                }
                connection.disconnect()
                return@repeat
            }
            if (code == 403) {
                connection.disconnect()
                throw IllegalStateException("Source blocked direct access (403)")
            }
            if (code !in 200..299) {
                connection.disconnect()
                throw IllegalStateException("Couldn't download that link ($code).")
            }

            val mime = connection.contentType?.substringBefore(';')?.trim().orEmpty()
                .ifBlank { "application/octet-stream" }
            // This is -1 when the server sends no length, so the size check below lets it through
            // and the capped stream enforces the limit instead.
            val declared = connection.contentLengthLong

            // A declared size over the cap is refused before a single byte is read.
            if (declared > MAX_BYTES) {
                connection.disconnect()
                throw IllegalStateException("That file is over 1 GB. TEMP didn't save it.")
            }
            // With no bytes given, only the declared type is judged here. The first bytes are
            // sniffed further down, for the generic types only.
            if (isHtmlContent(mime, null)) {
                connection.disconnect()
                throw IllegalStateException(PAGE)
            }

            val body = try {
                connection.inputStream
            } catch (_: Exception) {
                connection.disconnect()
                throw IllegalStateException("Couldn't download that link.")
            }
            // Cap the stream as well as checking the header, since a server may report no length at all.
            val capped = CappedStream(body, MAX_BYTES)
            // A failed first read or file name still releases the connection.
            try {
                // A server that mislabels an HTML page as a binary is still caught by its first bytes.
                if ((mime.equals("application/octet-stream", true) || mime.equals("text/plain", true)) &&
                    isHtmlContent(mime, capped.peek(256))
                ) {
                    connection.disconnect()
                    throw IllegalStateException(PAGE)
                }

                return Remote(
                    name = filename(connection.getHeaderField("Content-Disposition"), parsed.rawPath, mime),
                    mime = mime,
                    length = if (declared < 0) -1L else declared,
                    stream = capped,
                    close = { runCatching { connection.disconnect() } },
                )
            } catch (error: Exception) {
                connection.disconnect()
                throw error
            }
        }

        throw IllegalStateException("That link redirected too many times.")
    }

    private fun filename(disposition: String?, path: String?, mime: String): String {
        dispositionName(disposition)?.let { return it }
        val fromPath = path?.substringAfterLast('/')?.substringBefore('?').orEmpty()
        // URLDecoder would turn a '+' into a space, so a literal '+' is escaped first.
        if (fromPath.isNotBlank()) return URLDecoder.decode(fromPath.replace("+", "%2B"), Charsets.UTF_8.name())
        val extension = when {
            mime == "application/pdf" -> "pdf"
            // A structured suffix is dropped, so "image/svg+xml" gives "svg".
            mime.startsWith("image/") -> mime.substringAfter('/').substringBefore('+').ifBlank { "img" }
            mime.startsWith("video/") -> mime.substringAfter('/').substringBefore('+').ifBlank { "mp4" }
            mime.startsWith("audio/") -> mime.substringAfter('/').substringBefore('+').ifBlank { "m4a" }
            else -> "bin"
        }
        return "download.$extension"
    }

    /** Pull a filename out of a Content-Disposition header, RFC 5987 form first. */
    private fun dispositionName(header: String?): String? {
        if (header.isNullOrBlank()) return null
        // Matches the encoded form, such as filename*=UTF-8''a%20b.pdf, which gives "a b.pdf".
        Regex("filename\\*\\s*=\\s*(?:UTF-8|utf-8)?''([^;]+)", RegexOption.IGNORE_CASE)
            .find(header)?.let { match ->
                return URLDecoder.decode(match.groupValues[1].trim().replace("+", "%2B"), Charsets.UTF_8.name())
            }
        val quoted = Regex("filename\\s*=\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE).find(header)
            ?: Regex("filename\\s*=\\s*([^;]+)", RegexOption.IGNORE_CASE).find(header)
        // The unquoted fallback may still carry a stray quote, so quotes are trimmed.
        return quoted?.groupValues?.get(1)?.trim()?.trim('"')
    }

    private const val PAGE =
        "That's a web page, not a file. Long-press the image, video, or PDF and share that to TEMP."
}
