package app.temp.core

import java.util.Locale

// Pure presentation logic: how sizes are spoken, how file kinds are
// described, and how a file's lifetime is put into words.

/** 435200 -> "425 KB"; keeps one decimal only where it still means something. */
fun formatBytes(bytes: Long): String {
    // Negative sizes are clamped, so they read "0 B".
    val b = bytes.coerceAtLeast(0)
    return when {
        b < 1024L -> "$b B"
        b < 1024L * 1024L -> {
            val kb = b / 1024.0
            // One decimal below 10 KB (5120 gives "5.0 KB"); above that integer division
            // truncates, so 435200 gives "425 KB".
            if (kb < 10) String.format(Locale.US, "%.1f KB", kb) else "${b / 1024} KB"
        }
        b < 1024L * 1024L * 1024L -> {
            val mb = b / (1024.0 * 1024.0)
            if (mb < 10) String.format(Locale.US, "%.1f MB", mb) else "${b / (1024 * 1024)} MB"
        }
        else -> String.format(Locale.US, "%.2f GB", b / (1024.0 * 1024.0 * 1024.0))
    }
}

/** "TEMP has cleared 425 KB for you." */
fun formatCleared(bytes: Long): String = when {
    // Zero or negative reads "0 MB", not the "0 B" formatBytes would give.
    bytes <= 0L -> "TEMP has cleared 0 MB for you."
    else -> "TEMP has cleared ${formatBytes(bytes)} for you."
}

fun fileCountLabel(n: Int): String = if (n == 1) "1 temporary file" else "$n temporary files"

fun recoverableLabel(n: Int): String = if (n == 1) "1 recoverable file" else "$n recoverable files"

fun typeLabel(mime: String, name: String): String {
    val m = mime.lowercase(Locale.US)
    val n = name.lowercase(Locale.US)
    return when {
        m.startsWith("image/") -> "Image"
        m.startsWith("video/") -> "Video"
        m.startsWith("audio/") -> "Audio"
        // MIME prefixes win over the name, so an image/ file named .pdf is "Image"; PDF is tested
        // before the broader Document rule.
        m == "application/pdf" || n.endsWith(".pdf") -> "PDF"
        m.startsWith("text/") ||
            m.contains("document") ||
            m.contains("sheet") ||
            m.contains("presentation") ||
            n.endsWith(".doc") || n.endsWith(".docx") || n.endsWith(".txt") ||
            n.endsWith(".rtf") || n.endsWith(".xls") || n.endsWith(".xlsx") ||
            n.endsWith(".ppt") || n.endsWith(".pptx") -> "Document"
        else -> "File"
    }
}

/** The shared-storage folder a kept file of type [mime] goes to. */
fun keepFolder(mime: String): String = when {
    // Unlike typeLabel, the prefix match here is case-sensitive.
    mime.startsWith("image/") -> "Pictures/TEMP"
    mime.startsWith("video/") -> "Movies/TEMP"
    mime.startsWith("audio/") -> "Music/TEMP"
    else -> "Download/TEMP"
}

/** Whole days left, rounded up; nothing left gives 0. */
fun daysLeft(goneAt: Long, now: Long, retention: Long = Vault.RETENTION_MS): Int {
    val leftMs = goneAt + retention - now
    if (leftMs <= 0) return 0
    // Ceiling division: 1 ms left gives 1 day, 25 h left gives 2.
    return ((leftMs + 86_400_000L - 1) / 86_400_000L).toInt()
}

fun daysLabel(days: Int): String = when (days) {
    0 -> "Leaves today"
    1 -> "1 day left"
    else -> "$days days left"
}

/**
 * How long a gone file stays recoverable: "Recoverable for 12 min",
 * "Recoverable for 4 h", capped at "Recoverable for 1 day".
 */
fun recoveryLabel(goneAt: Long, now: Long, retention: Long = Vault.RETENTION_MS): String {
    val leftMs = goneAt + retention - now
    if (leftMs <= 0) return "Removing soon"
    // Rounded up to whole minutes, so 61 s reads "2 min".
    val minutes = ((leftMs + 59_999) / 60_000).toInt()
    return when {
        minutes < 60 -> "Recoverable for $minutes min"
        // Hours truncate: 119 min reads "1 h". Only more than 23 h 59 min left reaches the 1-day
        // cap.
        minutes < 24 * 60 -> "Recoverable for ${minutes / 60} h"
        else -> "Recoverable for 1 day"
    }
}

/** Auto-delete status for a live file; a held file is deleted once closed. */
fun expiryLabel(expiresAt: Long?, held: Boolean, now: Long): String = when {
    held -> "In use · deletes when closed"
    expiresAt == null -> "No expiry"
    else -> {
        val left = expiresAt - now
        when {
            left <= 0L -> "Expiring"
            // Rounded up and never below 1, so 10 s reads "1 min".
            left < 60L * 60L * 1000L -> "Expires in ${((left + 59_999L) / 60_000L).toInt().coerceAtLeast(1)} min"
            // Rounds to the nearest hour; from 23.5 h that would be 24, so it is held at 23.
            left < 24L * 60L * 60L * 1000L -> "Expires in ${((left + 30L * 60L * 1000L) / (60L * 60L * 1000L)).toInt().coerceIn(1, 23)}h"
            // Any 24 to 48 h span reads "tomorrow", whatever the calendar date.
            left < 2L * 24L * 60L * 60L * 1000L -> "Expires tomorrow"
            else -> "Expires in ${((left + 12L * 60L * 60L * 1000L) / (24L * 60L * 60L * 1000L)).toInt().coerceAtLeast(2)} days"
        }
    }
}

fun expiryChoiceLabel(ms: Long): String = when (ms) {
    0L -> "Manual"
    60L * 60L * 1000L -> "1 hour"
    6L * 60L * 60L * 1000L -> "6 hours"
    24L * 60L * 60L * 1000L -> "24 hours"
    3L * 24L * 60L * 60L * 1000L -> "3 days"
    7L * 24L * 60L * 60L * 1000L -> "7 days"
    14L * 24L * 60L * 60L * 1000L -> "14 days"
    30L * 24L * 60L * 60L * 1000L -> "30 days"
    else -> {
        val hours = ms / (60L * 60L * 1000L)
        when {
            // Under an hour, or not a whole number of hours, is "Custom"; 48 h gives "2 days", 36
            // h gives "36 hours".
            hours < 1L -> "Custom"
            ms % (60L * 60L * 1000L) != 0L -> "Custom"
            hours % 24L == 0L -> "${hours / 24L} days"
            else -> "$hours hours"
        }
    }
}

/**
 * A progress line for a copy. Bytes always show; the percentage only
 * when the total is known.
 */
fun progressLine(done: Long, total: Long): String {
    val d = done.coerceAtLeast(0)
    if (total <= 0) return formatBytes(d)
    // Capped at 100 when done exceeds total.
    val pct = (d * 100 / total).toInt().coerceIn(0, 100)
    return "$pct% · ${formatBytes(d)} / ${formatBytes(total)}"
}

/**
 * Time remaining for a copy, from what the copy has actually moved.
 * Null means stay silent: no total, nothing moved yet, still calibrating on
 * the first bytes, done, or an estimate more than a day away.
 */
fun etaMillis(done: Long, total: Long, elapsedMs: Long): Long? {
    // The first 1.5 s are ignored because the early rate is unreliable.
    if (total <= 0 || done <= 0 || elapsedMs < 1_500 || done >= total) return null
    val rate = done.toDouble() / elapsedMs
    if (rate <= 0.0) return null
    val remaining = ((total - done) / rate).toLong()
    // Estimates over 24 h yield null.
    return remaining.takeIf { it in 0..24L * 60L * 60L * 1_000L }
}

/** "about 2 min left", "about 1 h left". */
fun etaLabel(remainMs: Long): String {
    // Rounds up and never shows less than 1 min.
    val minutes = ((remainMs + 59_999) / 60_000).toInt().coerceAtLeast(1)
    return when {
        minutes < 60 -> "about $minutes min left"
        else -> "about ${minutes / 60} h left"
    }
}

/**
 * Plain language for a failed transfer; an unrecognised message is shown
 * trimmed as it is.
 */
fun transferFailureLabel(message: String?): String {
    val m = message?.trim().orEmpty()
    val l = m.lowercase(Locale.ROOT)
    return when {
        m.isEmpty() -> "Couldn't TEMP this file"
        // Exact "cancelled" is tested before the substring rules below.
        l == "cancelled" -> "Cancelled"
        l.contains("timed out") || l == "timeout" || l.contains("timeout") -> "Source timed out"
        l.contains("abort") || l.contains("connection reset") || l.contains("broken pipe") ->
            "Connection aborted"
        l.contains("permission") -> "Permission lost"
        l.contains("not found") || l.contains("no longer available") || l.contains("could not read") ->
            "Source no longer available"
        else -> m
    }
}

/** Expiry time for one intake item; a non-positive hold means no expiry. */
fun intakeExpiry(
    choiceMs: Long?,
    now: Long,
    defaultMs: Long,
): Long? {
    val holdMs = choiceMs ?: defaultMs
    // A null choice falls back to defaultMs, but an explicit 0 means no expiry even when the
    // default is positive.
    return if (holdMs <= 0L) null else now + holdMs
}
