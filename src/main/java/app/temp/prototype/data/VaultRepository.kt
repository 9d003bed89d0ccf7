/*
 * Keeps imported content under a private root as one directory per UUID, with a JSON index holding
 * the vault snapshot, and every change rewrites that index. Construction loads the index, applies
 * timers, purges expired entries and sweeps unindexed directories. It then publishes the share
 * target, restores transfers and schedules the expiry alarm. Imports copy the bytes first, record
 * the file under the lock, then write a thumbnail in the background. Changes to the snapshot run
 * under one lock and go through save, which writes to disk, replaces the in-memory snapshot,
 * reschedules the alarm and notifies the documents provider.
 */
package app.temp.prototype.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import app.temp.core.FileStatus
import app.temp.core.OwnedPaths
import app.temp.core.Stats
import app.temp.core.TempFile
import app.temp.core.Vault
import app.temp.core.VaultSnapshot
import app.temp.prototype.transfer.ExpiryAlarm
import app.temp.prototype.transfer.TransferCenter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.File
import java.io.InputStream
import java.util.UUID

/**
 * Keeps imported files in private app storage together with the vault index.
 * Deletions go through an ownership assertion and only touch UUID-named entries.
 */
class VaultRepository(private val context: Context) {
    private val root = File(context.filesDir, "temp-owned").apply { mkdirs() }
    private val blobs = File(root, "blobs").apply { mkdirs() }
    private val thumbs = File(root, "thumbs").apply { mkdirs() }
    private val index = File(root, "vault.json")
    private val lock = Any()
    /**
     * Properties initialise in declaration order, so root, blobs, thumbs and index must stay above
     * this line, because load() and its helpers use them during construction.
     */
    private var snapshot: VaultSnapshot = load()

    // Counts finished thumbnail writes, so a card drawn before its thumbnail existed loads it.
    private val _thumbsWritten = MutableStateFlow(0)
    val thumbsWritten: StateFlow<Int> = _thumbsWritten.asStateFlow()

    /**
     * The init block runs after every property initialiser, so the loaded snapshot is in place
     * before the share target is published and the first alarm is scheduled.
     */
    init {
        publishTarget()
        TransferCenter.restore(context)
        ExpiryAlarm.schedule(context, Vault.nextDeadline(snapshot, System.currentTimeMillis()))
    }

    fun state(): VaultSnapshot = synchronized(lock) { snapshot }

    /**
     * A non-UUID id returns null here, where thumb() throws instead. The result is the first
     * regular file inside blobs/<id>, since each import writes exactly one named file there.
     */
    fun blob(id: String): File? {
        if (!UUID_RE.matches(id)) return null
        return File(blobs, id).takeIf { it.isDirectory }?.listFiles()?.firstOrNull { it.isFile }
    }

    /**
     * The require in requireUuid throws IllegalArgumentException for a malformed id, so callers
     * get an exception rather than a path outside thumbs.
     */
    fun thumb(id: String): File { requireUuid(id); return File(thumbs, "$id.jpg") }

    fun startSession(name: String): VaultSnapshot = synchronized(lock) {
        // A random UUID becomes the session id, and save runs before publishTarget so the share
        // target reflects what is already on disk.
        snapshot = Vault.startSession(snapshot, name, System.currentTimeMillis(), java.util.UUID.randomUUID().toString())
        save(snapshot)
        publishTarget()
        snapshot
    }

    /** Returns the file only while it is active, not held and not yet expired. */
    fun readable(id: String): TempFile? {
        // The snapshot is read once through state(), and the checks run outside the lock. An
        // expiry equal to now counts as expired, so expiresAt 1000 with now 1000 returns null.
        val now = System.currentTimeMillis()
        val file = state().files.firstOrNull { it.id == id } ?: return null
        if (file.status != FileStatus.ACTIVE || file.held) return null
        val expiresAt = file.expiresAt
        if (expiresAt != null && expiresAt <= now) return null
        return file
    }

    fun importUri(uri: Uri, origin: app.temp.core.Origin? = null, expiresAt: Long? = null, onProgress: (Long, Long) -> Unit = { _, _ -> }): TempFile {
        val resolver = context.contentResolver
        val name = Intake.displayName(resolver, uri)
        // When no origin is given, it is classified from the URI scheme, authority and path. The
        // persistable read grant is released only after a successful import, and a failed release
        // is ignored.
        return importStream(name, Intake.mime(resolver, uri, name), origin ?: app.temp.core.classifyShare(uri.scheme, uri.authority, uri.path), expiresAt, Intake.size(resolver, uri), { resolver.openInputStream(uri) ?: error("Could not read shared file") }, onProgress).also {
            runCatching { resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
    }

    fun importStream(name: String, mime: String, origin: app.temp.core.Origin, expiresAt: Long?, totalHint: Long, open: () -> InputStream, onProgress: (Long, Long) -> Unit = { _, _ -> }): TempFile {
        // The copy runs outside the lock, so a slow stream does not block other repository calls,
        // and the index learns of the file only after every byte has been written.
        val id = java.util.UUID.randomUUID().toString()
        val safeName = Vault.sanitizeName(name)
        val target = File(blobs, id).also { it.mkdirs() }.let { File(it, safeName) }
        OwnedPaths.assertOwned(root, target)
        try {
            open().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break
                        output.write(buffer, 0, read); copied += read
                        // A zero or negative size hint is reported as -1, meaning the total is
                        // unknown. With a hint of 0, the first full buffer reports (65536, -1).
                        onProgress(copied, totalHint.takeIf { it > 0 } ?: -1)
                    }
                }
            }
        } catch (error: Exception) {
            // A failed copy removes the partly written directory before rethrowing, so no index
            // entry or orphan blob remains for that id.
            deleteOwned(id); throw error
        }
        val file = synchronized(lock) {
            snapshot = Vault.addFile(snapshot, id, safeName, mime, target.length(), System.currentTimeMillis(), origin, expiresAt)
            // The recorded size is the length actually written, not the caller's hint.
            save(snapshot); snapshot.files.first { it.id == id }
        }
        // The thumbnail is written on a background daemon thread. Any failure is ignored, and the
        // import has already returned its record; thumbsWritten then tells open screens to look again.
        Thread { runCatching { Thumbs.write(target, mime, thumb(id), root) }; _thumbsWritten.update { it + 1 } }.apply { isDaemon = true; this.name = "temp-thumb"; start() }
        return file
    }

    /** Imports the content behind a URL into owned private storage. */
    fun importUrl(url: String, expiresAt: Long? = null,
                  onProgress: (Long, Long) -> Unit = { _, _ -> }): TempFile {
        // The remote handle is closed in finally whether importStream returns or throws. URL
        // imports are always recorded with Origin.FIRST.
        val remote = UrlIntake.open(url)
        try {
            return importStream(remote.name, remote.mime, app.temp.core.Origin.FIRST,
                expiresAt, remote.length, { remote.stream }, onProgress)
        } finally {
            remote.close()
        }
    }

    /**
     * live() throws unless the file is active. The kept flag ensures a repeated keep does not
     * export a second time, and the export runs while the lock is held.
     */
    fun keep(id: String): TempFile = synchronized(lock) {
        val live = live(id)
        if (!live.kept) {
            val blob = blob(id) ?: error("TEMP copy is missing")
            Keeper.export(context, live, blob)
            snapshot = Vault.markKept(snapshot, id); save(snapshot)
        }
        snapshot.files.first { it.id == id }
    }

    /**
     * Each export is saved as kept right away. If a later export throws, the earlier ones stay
     * kept on disk and are not exported again on retry.
     */
    fun endSession(keepIds: Set<String>) = synchronized(lock) {
        val plan = Vault.planEnd(snapshot, keepIds)
        val finished = mutableSetOf<String>()
        for (id in plan.exportIds) {
            val current = snapshot.files.first { it.id == id }
            if (!current.kept) {
                val file = blob(id) ?: error("TEMP copy is missing")
                Keeper.export(context, current, file)
                snapshot = Vault.markKept(snapshot, id); save(snapshot)
            }
            finished += id
        }
        snapshot = Vault.commitEnd(snapshot, plan, finished, System.currentTimeMillis())
        // Blobs are deleted only after commitEnd has been saved, so the index never names a file
        // whose bytes are already gone.
        save(snapshot); finished.forEach(::deleteOwned); publishTarget()
    }

    fun onReaderClosed(id: String) {
        synchronized(lock) {
            // The method returns while any lease is open, so only the close of the last reader can
            // drop the file.
            if (Leases.count(id) > 0) return
            val now = System.currentTimeMillis()
            val file = snapshot.files.firstOrNull { it.id == id } ?: return
            val expiresAt = file.expiresAt
            // Only held files, or active files past their expiry, are dropped once the last reader closes.
            if (!file.held && (file.status != FileStatus.ACTIVE || expiresAt == null || expiresAt > now)) return
            // The entry leaves the index entirely, and its size is added to clearedBytes.
            snapshot = snapshot.copy(
                files = snapshot.files.filter { it.id != id },
                clearedBytes = snapshot.clearedBytes + file.size,
                stats = Stats.departed(snapshot.stats, file),
            )
            save(snapshot); deleteOwned(id)
        }
    }

    fun setExpiryFor(id: String, ms: Long) {
        synchronized(lock) {
            val file = snapshot.files.firstOrNull { it.id == id && it.status == FileStatus.ACTIVE } ?: return
            // An ms of zero or less clears the expiry. For example, ms 60000 sets now plus 60000.
            val next = if (ms > 0) System.currentTimeMillis() + ms else null
            if (file.expiresAt == next) return
            snapshot = Vault.setExpiry(snapshot, id, next); save(snapshot)
        }
    }

    fun maintain() {
        synchronized(lock) {
            // Leased ids are passed in, and purged files that still have readers are left on disk
            // by this pass.
            val timed = Vault.applyTimers(snapshot, System.currentTimeMillis(), Leases.busy())
            if (timed.snapshot != snapshot) { snapshot = timed.snapshot; save(snapshot); timed.purgedIds.forEach { if (Leases.count(it) == 0) deleteOwned(it) } }
        }
        // The alarm is scheduled after the lock is released, from whatever snapshot is current at
        // that moment.
        ExpiryAlarm.schedule(context, Vault.nextDeadline(snapshot, System.currentTimeMillis()))
    }

    /**
     * save receives the new snapshot and assigns it. removeToGone and restore keep the blob, while
     * deletePermanently also deletes its files.
     */
    fun removeToGone(id: String) = synchronized(lock) { save(Vault.removeToGone(snapshot, id, System.currentTimeMillis())) }
    fun restore(id: String) = synchronized(lock) { save(Vault.restore(snapshot, id)) }
    fun deletePermanently(id: String) = synchronized(lock) { save(Vault.deletePermanently(snapshot, id)); deleteOwned(id) }

    private fun live(id: String) = snapshot.files.firstOrNull { it.id == id && it.status == FileStatus.ACTIVE } ?: error("File is not in TEMP")

    private fun load(): VaultSnapshot {
        if (!index.exists()) return VaultSnapshot()
        // An unreadable or undecodable index becomes an empty snapshot, and the sweep below then
        // treats every blob directory as unindexed.
        val loaded = runCatching { Vault.decode(index.readText()) }.getOrDefault(VaultSnapshot())
        // No reader can hold a lease this early, so no ids are marked busy.
        val timed = Vault.applyTimers(loaded, System.currentTimeMillis(), emptySet())
        timed.purgedIds.forEach(::deleteOwned)
        // The index is rewritten only when timers changed something.
        if (timed.snapshot != loaded || timed.purgedIds.isNotEmpty()) write(timed.snapshot)
        sweepOrphans(timed.snapshot.files.map { it.id }.toSet())
        return timed.snapshot
    }

    /**
     * The disk write comes first, so if it throws, the in-memory snapshot keeps its previous
     * value.
     */
    private fun save(next: VaultSnapshot) { write(next); snapshot = next; ExpiryAlarm.schedule(context, Vault.nextDeadline(next, System.currentTimeMillis())); notifyDocuments() }

    /** Tells the documents provider that the root listing has changed. */
    private fun notifyDocuments() {
        runCatching {
            val resolver = context.contentResolver
            // The provider authority is the package name plus ".documents", the parent document id
            // is "root", and any failure is ignored.
            val uri = DocumentsContract.buildChildDocumentsUri(
                "${context.packageName}.documents",
                "root",
            )
            resolver.notifyChange(uri, null)
        }
    }

    /** Removes blob directories, and their contents, that the index does not name. */
    private fun sweepOrphans(known: Set<String>) {
        // Non-directory entries are skipped. Directory contents are deleted first because
        // File.delete fails on a non-empty directory, and each failure is ignored on its own.
        blobs.listFiles().orEmpty().forEach { child ->
            if (!child.isDirectory || known.contains(child.name)) return@forEach
            child.listFiles().orEmpty().forEach { leftover ->
                runCatching { OwnedPaths.assertOwned(root, leftover); leftover.delete() }
            }
            runCatching { OwnedPaths.assertOwned(root, child); child.delete() }
        }
    }

    private fun publishTarget() {
        // Errors are swallowed, and a null name is passed when no session is active.
        runCatching {
            val active = Vault.activeSession(snapshot)
            ShareTargets.publish(context, active?.name)
        }
    }

    private fun write(next: VaultSnapshot) {
        // The snapshot is written to a sibling temp file and renamed over the index. If the rename
        // fails, its text is copied into the index and the temp file is removed.
        val temporary = File(root, "vault.json.tmp"); temporary.writeText(Vault.encode(next))
        if (!temporary.renameTo(index)) { index.writeText(temporary.readText()); temporary.delete() }
    }

    private fun deleteOwned(id: String) {
        requireUuid(id)
        // Contents go before the directory, since File.delete cannot remove a non-empty directory.
        File(blobs, id).takeIf { it.exists() }?.listFiles()?.forEach { OwnedPaths.assertOwned(root, it); it.delete() }
        File(blobs, id).takeIf { it.exists() }?.let { OwnedPaths.assertOwned(root, it); it.delete() }
        File(thumbs, "$id.jpg").takeIf { it.exists() }?.let { OwnedPaths.assertOwned(root, it); it.delete() }
    }

    private fun requireUuid(id: String) {
        require(UUID_RE.matches(id)) { "Refusing to touch a file TEMP does not own" }
    }

    companion object {
        private const val TAG = "TEMP"
        /**
         * The pattern is anchored and matches the 8-4-4-4-12 hex layout in either case, which is
         * the form the random ids use.
         */
        private val UUID_RE =
            Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    }
}
