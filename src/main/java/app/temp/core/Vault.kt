/*
 * Vault is a set of state transitions over an immutable VaultSnapshot: each operation takes a
 * snapshot and returns an updated copy, or a Purge that wraps one. Files enter as ACTIVE through
 * addFile, by default inside the single active session. Ending a session takes two calls: planEnd
 * splits the session's files into export and clear lists, the caller exports, then commitEnd
 * removes the exported files and moves the rest to GONE. GONE files can be restored, deleted, or
 * aged out by the timer functions. Snapshots are persisted as JSON through encode and decode.
 */
package app.temp.core

import kotlinx.serialization.json.Json

object Vault {
    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    const val RETENTION_MS: Long = 24L * 60 * 60 * 1000
    /**
     * 200 × 1024 × 1024 = 209,715,200 bytes, the ceiling on the total size of GONE files that
     * applyTimers enforces.
     */
    const val GONE_CAP_BYTES: Long = 200L * 1024 * 1024

    /**
     * Keys in stored text that the model lacks are skipped instead of failing decode, and fields
     * holding default values are still written out.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /**
     * startSession refuses to open a second active session, so the first ACTIVE match is the only
     * one that path can create.
     */
    fun activeSession(snapshot: VaultSnapshot): TempSession? =
        snapshot.sessions.firstOrNull { it.status == SessionStatus.ACTIVE }

    fun sanitizeName(name: String): String {
        // Backslashes are normalised first so that Windows-style paths also reduce to their last
        // segment, e.g. "C:\dir\a.txt" becomes "a.txt".
        val base = name.replace('\\', '/').substringAfterLast('/')
        // Control characters U+0000–U+001F are stripped, the result is trimmed and capped at 120
        // characters, and an empty result falls back to "file".
        val cleaned = base.replace(Regex("[\\u0000-\\u001f]"), "").trim().take(120)
        return cleaned.ifBlank { "file" }
    }

    fun exportName(name: String): String {
        val base = sanitizeName(name)
        // The characters \ / : * ? " < > | become underscores, e.g. "a:b?.txt" becomes "a_b_.txt";
        // slashes are already gone after sanitizeName.
        val cleaned = base.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        return cleaned.ifBlank { "file" }
    }

    fun startSession(snapshot: VaultSnapshot, rawName: String, now: Long, id: String): VaultSnapshot {
        // check throws IllegalStateException, so a second start leaves the snapshot untouched.
        check(activeSession(snapshot) == null) { "An active session already exists" }
        // The name is trimmed and limited to 60 characters, with a default when it is blank.
        val name = rawName.trim().take(60).ifBlank { "Temp session" }
        return snapshot.copy(sessions = snapshot.sessions + TempSession(id, name, now, SessionStatus.ACTIVE))
    }

    /**
     * The intoSessionId default is computed from the same snapshot; passing null explicitly adds
     * the file outside any session.
     */
    fun addFile(
        snapshot: VaultSnapshot,
        id: String,
        name: String,
        mime: String,
        size: Long,
        now: Long,
        origin: Origin = Origin.FIRST,
        expiresAt: Long? = null,
        intoSessionId: String? = activeSession(snapshot)?.id
    ): VaultSnapshot {
        // A target session, when given, must exist and still be active
        val resolvedSessionId = intoSessionId?.also { sessionId ->
            val session = snapshot.sessions.firstOrNull { it.id == sessionId }
                ?: error("Session is not active")
            // An unknown id and an ended session both throw IllegalStateException with the same
            // message.
            check(session.status == SessionStatus.ACTIVE) { "Session is not active" }
        }
        // Arguments are positional: the size is clamped to 0 or more, a blank MIME type becomes
        // application/octet-stream, and the file starts ACTIVE, unkept and not held.
        val file = TempFile(
            id,
            resolvedSessionId,
            sanitizeName(name),
            mime.ifBlank { "application/octet-stream" },
            size.coerceAtLeast(0),
            now,
            FileStatus.ACTIVE,
            null,
            false,
            origin,
            expiresAt,
            false
        )
        // The new file is prepended, so the list stays newest first.
        return snapshot.copy(files = listOf(file) + snapshot.files, stats = Stats.temped(snapshot.stats))
    }

    /**
     * Only ACTIVE files of the active session are considered, and ids in keepIds that are not
     * among them are ignored; throws when no session is active.
     */
    fun planEnd(snapshot: VaultSnapshot, keepIds: Set<String>): EndPlan {
        val active = activeSession(snapshot) ?: error("No active session")
        val inSession = snapshot.files.filter { it.status == FileStatus.ACTIVE && it.sessionId == active.id }
        return EndPlan(
            active.id,
            inSession.filter { it.id in keepIds }.map { it.id },
            inSession.filter { it.id !in keepIds }.map { it.id }
        )
    }

    fun commitEnd(
        snapshot: VaultSnapshot,
        plan: EndPlan,
        exportedIds: Set<String>,
        now: Long
    ): VaultSnapshot {
        val keepIds = plan.exportIds.toSet()
        // Every kept file must be confirmed as exported, otherwise this throws before anything
        // changes.
        check(keepIds.all { it in exportedIds }) { "Kept file was not exported" }
        val clearIds = plan.clearIds.toSet()
        var clearedBytes = snapshot.clearedBytes
        // Exported files leave the vault; cleared ones move to Recently Gone
        val files = snapshot.files.mapNotNull { file ->
            when {
                // Exported files are dropped outright and are not counted in clearedBytes.
                file.id in keepIds -> null
                // The status test stops a file that is already GONE from being counted in
                // clearedBytes twice.
                file.id in clearIds && file.status == FileStatus.ACTIVE -> {
                    clearedBytes += file.size
                    file.copy(status = FileStatus.GONE, goneAt = now)
                }
                else -> file
            }
        }
        val sessions = snapshot.sessions.map {
            if (it.id == plan.sessionId) it.copy(status = SessionStatus.ENDED) else it
        }
        return snapshot.copy(sessions = sessions, files = files, clearedBytes = clearedBytes)
    }

    fun markKept(snapshot: VaultSnapshot, fileId: String): VaultSnapshot {
        val file = snapshot.files.firstOrNull { it.id == fileId } ?: return snapshot
        // A file that is already kept with no expiry is returned unchanged.
        if (file.kept && file.expiresAt == null) return snapshot
        // Keeping a file also drops its expiry
        val files = snapshot.files.map { if (it.id == fileId) it.copy(kept = true, expiresAt = null) else it }
        // Stats.kept is applied only on the first keep of a file.
        val stats = if (file.kept) snapshot.stats else Stats.kept(snapshot.stats)
        return snapshot.copy(files = files, stats = stats)
    }

    /**
     * An unknown id or a non-ACTIVE file leaves the content unchanged.
     */
    fun removeToGone(snapshot: VaultSnapshot, fileId: String, now: Long): VaultSnapshot {
        var clearedBytes = snapshot.clearedBytes
        val files = snapshot.files.map { file ->
            if (file.id == fileId && file.status == FileStatus.ACTIVE) {
                clearedBytes += file.size
                file.copy(status = FileStatus.GONE, goneAt = now)
            } else {
                file
            }
        }
        return snapshot.copy(files = files, clearedBytes = clearedBytes)
    }

    fun restore(snapshot: VaultSnapshot, fileId: String): VaultSnapshot {
        val files = snapshot.files.map { file ->
            if (file.id == fileId && file.status == FileStatus.GONE) {
                // A file whose session has ended or no longer exists is restored with no session.
                val session = file.sessionId?.let { sessionId -> snapshot.sessions.firstOrNull { it.id == sessionId } }
                // The file rejoins its session only if that session is still active
                file.copy(
                    status = FileStatus.ACTIVE,
                    goneAt = null,
                    sessionId = session?.takeIf { it.status == SessionStatus.ACTIVE }?.id,
                    expiresAt = null,
                    held = false
                )
            } else {
                file
            }
        }
        return snapshot.copy(files = files)
    }

    fun deletePermanently(snapshot: VaultSnapshot, fileId: String): VaultSnapshot {
        val file = snapshot.files.firstOrNull { it.id == fileId } ?: return snapshot
        // An unknown id returns the snapshot unchanged, but an ACTIVE file throws.
        check(file.status == FileStatus.GONE) { "Only Recently Gone files can be permanently deleted" }
        return snapshot.copy(files = snapshot.files.filterNot { it.id == fileId }, stats = Stats.departed(snapshot.stats, file))
    }

    fun setExpiry(snapshot: VaultSnapshot, fileId: String, expiresAt: Long?): VaultSnapshot {
        // A null expiresAt clears the expiry; only ACTIVE files can be changed.
        if (snapshot.files.none { it.id == fileId && it.status == FileStatus.ACTIVE }) return snapshot
        val files = snapshot.files.map { file ->
            if (file.id == fileId && file.status == FileStatus.ACTIVE) file.copy(expiresAt = expiresAt) else file
        }
        return snapshot.copy(files = files)
    }

    fun purgeExpired(snapshot: VaultSnapshot, now: Long, retention: Long = RETENTION_MS): Purge {
        val purged = mutableListOf<String>()
        var stats = snapshot.stats
        val files = snapshot.files.filter { file ->
            val expired = file.status == FileStatus.GONE && file.goneAt != null && now - file.goneAt >= retention
            if (expired) {
                purged += file.id
                stats = Stats.departed(stats, file)
            }
            !expired
        }
        return Purge(snapshot.copy(files = files, stats = stats), purged)
    }

    fun applyTimers(
        snapshot: VaultSnapshot,
        now: Long,
        busyIds: Set<String>,
        retention: Long = RETENTION_MS,
        goneCap: Long = GONE_CAP_BYTES
    ): Purge {
        val purged = mutableListOf<String>()
        var clearedBytes = snapshot.clearedBytes
        var stats = snapshot.stats

        // Expired active files are purged unless busy, in which case they are held for later
        val aged = snapshot.files.mapNotNull { file ->
            when {
                // A busy file that is due is marked held, and held keeps it due on later runs
                // until it is no longer busy; active purges add to clearedBytes.
                file.status == FileStatus.ACTIVE && (file.held || (file.expiresAt != null && now >= file.expiresAt)) -> {
                    if (file.id in busyIds) file.copy(held = true)
                    else {
                        purged += file.id
                        clearedBytes += file.size
                        stats = Stats.departed(stats, file)
                        null
                    }
                }
                file.status == FileStatus.GONE && file.goneAt != null && now - file.goneAt >= retention -> {
                    purged += file.id
                    stats = Stats.departed(stats, file)
                    null
                }
                else -> file
            }
        }

        // Trim Recently Gone, oldest first, until it fits within the cap
        var remaining = aged.filter { it.status == FileStatus.GONE }.sumOf { it.size }
        // Oldest GONE files go first until the total fits: with a 200 MiB cap and sizes of 150
        // then 100 MiB, removing the 150 MiB file leaves 100 MiB. Files without goneAt sort last.
        val capped = if (remaining > goneCap) {
            buildSet {
                for (file in aged.filter { it.status == FileStatus.GONE }.sortedBy { it.goneAt ?: Long.MAX_VALUE }) {
                    if (remaining <= goneCap) break
                    add(file.id)
                    remaining -= file.size
                    purged += file.id
                    stats = Stats.departed(stats, file)
                }
            }
        } else {
            emptySet()
        }

        val files = aged.filterNot { it.id in capped }
        return Purge(snapshot.copy(files = files, clearedBytes = clearedBytes, stats = stats), purged.distinct())
    }

    /**
     * Returns the earliest of the unheld active expiries and the GONE retention ends, raised to
     * now when already past, or null when nothing is pending.
     */
    fun nextDeadline(snapshot: VaultSnapshot, now: Long, retention: Long = RETENTION_MS): Long? =
        snapshot.files.mapNotNull { file ->
            when {
                file.status == FileStatus.ACTIVE && !file.held -> file.expiresAt
                file.status == FileStatus.GONE && file.goneAt != null -> file.goneAt + retention
                else -> null
            }
        }.minOrNull()?.coerceAtLeast(now)

    fun encode(snapshot: VaultSnapshot): String = json.encodeToString(VaultSnapshot.serializer(), snapshot)

    /**
     * Malformed text makes kotlinx.serialization throw instead of returning a snapshot.
     */
    fun decode(text: String): VaultSnapshot = json.decodeFromString(VaultSnapshot.serializer(), text)
}
