package app.temp.core

import java.net.URI
import java.util.Locale
import kotlin.text.RegexOption

// Content-provider authorities whose URIs point at already-stored files.
private val LIBRARY_AUTHORITIES = setOf(
    "media", "downloads",
    "com.android.providers.media", "com.android.providers.media.documents",
    "com.android.providers.downloads", "com.android.providers.downloads.documents",
    "com.android.externalstorage.documents",
    "com.google.android.apps.photos.contentprovider",
    "com.google.android.apps.photos.content",
    "com.google.android.apps.nbu.files.provider"
)

/**
 * The classification rule, as pure reproducible logic.
 * Input = scheme/authority/path parts of whatever URI the share handed us.
 */
fun classifyShare(scheme: String?, authority: String?, path: String?): Origin {
    val sch = scheme?.lowercase().orEmpty()
    val auth = authority?.lowercase().orEmpty()
    val p = path?.lowercase().orEmpty()

    // Plain file URLs: anything under shared storage counts as imported; anything
    // else is app-local and may be a fresh share.
    if (sch == "file") {
        val imported = p.startsWith("/storage/") || p.startsWith("/sdcard") ||
            p.startsWith("") || p.startsWith("/emulated/")
        return if (imported) Origin.IMPORTED else Origin.FIRST
    }

    if (sch != "content") return Origin.IMPORTED // unknown scheme: treat as imported

    // Content URIs: decide by provider authority.
    return when {
        auth in LIBRARY_AUTHORITIES -> Origin.IMPORTED
        auth.startsWith("com.android.providers.media") -> Origin.IMPORTED
        auth.contains("providers.downloads") -> Origin.IMPORTED
        auth.contains("externalstorage") -> Origin.IMPORTED
        auth.contains("photos.contentprovider") || auth.contains("apps.photos.content") ->
            Origin.IMPORTED
        // App-local and unrecognized providers are fresh shares.
        else -> Origin.FIRST
    }
}

// ===== Internet shares — pure rules, no Android imports ===============

/** First http(s) URL anywhere in a shared text payload, or null. */
fun firstHttpUrl(text: String?): String? {
    if (text.isNullOrBlank()) return null
    return URL_IN_TEXT.find(text)?.value?.trimEnd(*charArrayOf())
}

/**
 * Hosts we refuse to put in the fetchable queue: loopback, link-local, RFC1918
 * private space, .local/.localhost, multicast/reserved addresses and IPv6
 * literals. Shared text is untrusted input.
 */
fun isBlockedHost(host: String): Boolean {
    val h = host.trim().lowercase().trimEnd('.')
    if (h.isEmpty() || h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local"))
        return true
    val v4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""").matchEntire(h)
        ?.groupValues?.drop(1)?.map { it.toIntOrNull() ?: return true }
    if (v4 != null) {
        if (v4.any { it !in 0..255 }) return true
        val a = v4[0]; val b = v4[1]
        if (a == 127) return true                              // loopback
        if (a == 10) return true                               // 10/8
        if (a == 172 && b in 16..31) return true               // 172.16/12
        if (a == 192 && b == 168) return true                  // 192.168/16
        if (a == 169 && b == 254) return true                  // link-local
        if (a == 100 && b in 64..127) return true              // CGNAT 100.64/10
        if (a == 0) return true                                // 0.0.0.0
        if (a >= 224) return true                              // multicast + reserved
        return false
    }
    if (h.contains(':')) return true // IPv6 literals: block rather than parse
    return false // ordinary hostname passes
}

/**
 * Would the fetched bytes parse as HTML? Trust content-type first, sniff second;
 * anything the declared type contradicts is not.
 */
fun isHtmlContent(contentType: String?, sniff: String?): Boolean {
    val mime = contentType?.substringBefore(';')?.trim()?.lowercase().orEmpty()
    if (mime == "text/html" || mime == "application/xhtml+xml" || mime == "") return true
    if (mime.isNotEmpty() && mime != "text/plain" && mime != "application/octet-stream")
        return false
    // Ambiguous declared type — sniff the body head.
    val head = sniff?.trimStart()?.take(80)?.lowercase() ?: return false
    return head.startsWith("<!doctype html") || head.startsWith("<html") ||
        head.startsWith("<head") || head.startsWith("<body")
}

/**
 * True when [url] points at one of the listed media sites and its path does not
 * end in one of the listed file extensions.
 */
fun isOrdinaryPageUrl(url: String): Boolean {
    val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
    val host = uri.host?.lowercase()?.removePrefix("") ?: return false
    val mediaHost = host == "youtube.com" || host.endsWith(".youtube.com") ||
        host == "" || host == "instagram.com" || host.endsWith(".instagram.com") ||
        host == "tiktok.com" || host.endsWith(".tiktok.com") ||
        host == "twitter.com" || host == "" || host.endsWith("") ||
        host == "snapchat.com" || host.endsWith(".snapchat.com") ||
        host == "reddit.com" || host.endsWith(".reddit.com") ||
        host == "facebook.com" || host == "fb.watch" || host == "threads.net"
    if (!mediaHost) return false
    val path = uri.path?.lowercase().orEmpty()
    return listOf(
        "", "", "", "", "", "", ".wav", ".pdf", ".zip", ".jpg", ".jpeg", ".png", "",
        ".gif", ".json", ".txt"
    ).none { path.endsWith(it) }
}

/** Short chip label for an origin, for the share/queue confirmations. */
fun originLabel(origin: Origin) = when (origin) {
    Origin.FIRST -> "TEMP-first"
    Origin.IMPORTED -> "Imported"
}

private val URL_IN_TEXT = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)
