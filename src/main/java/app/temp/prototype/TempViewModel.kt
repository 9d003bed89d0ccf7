/*
 * A view model that holds one UiState flow for the screens and one Effect flow for navigation,
 * opening and sharing. The state starts from the repository snapshot and stored preferences.
 * Collectors on TransferCenter jobs and notices and on the capture session then keep it current.
 * Actions do one of three things: write a preference and update state at once, hand transfers to
 * TempTransferService, or run a repository call on the IO dispatcher and then call refresh and
 * flash. Both of those helpers clear busy, and a flashed message removes itself after a delay.
 */
package app.temp.prototype

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.temp.core.CaptureAudio
import app.temp.core.FileStatus
import app.temp.core.Vault
import app.temp.core.keepFolder
import app.temp.core.progressLine
import app.temp.prototype.capture.CaptureMode
import app.temp.prototype.capture.CapturePrefs
import app.temp.prototype.capture.ShotService
import app.temp.prototype.capture.ShotSession
import app.temp.prototype.data.Intake
import app.temp.prototype.data.VaultRepository
import app.temp.prototype.transfer.ExpiryPrefs
import app.temp.prototype.transfer.TempTransferService
import app.temp.prototype.transfer.TransferCenter
import app.temp.prototype.transfer.TransferJob
import app.temp.prototype.transfer.TransferRequest
import app.temp.prototype.transfer.TransferState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TempViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast needs the application to be a TempApplication, or construction fails with a
     * ClassCastException.
     */
    private val repo: VaultRepository = (app as TempApplication).repository
    /**
     * Private preferences for the theme, the intro flag, the expiry default, the float flag and
     * the screenshot handoff keys.
     */
    private val prefs = app.getSharedPreferences("temp-ui", Context.MODE_PRIVATE)

    /**
     * A stored theme name that matches no ThemeMode entry, or no name at all, falls back to
     * SYSTEM. showIntro stays true until finishIntro writes INTRO. The capture expiry falls back
     * to the general expiry default.
     */
    private val _state = MutableStateFlow(
        UiState(
            snapshot = repo.state(),
            theme = ThemeMode.entries.firstOrNull { it.name == prefs.getString(THEME, null) } ?: ThemeMode.SYSTEM,
            defaultExpiryMs = ExpiryPrefs.millis(app),
            showIntro = !prefs.getBoolean(INTRO, false),
            captureExpiryMs = CapturePrefs.expiryMs(app, ExpiryPrefs.millis(app)),
            expiryChosen = CapturePrefs.expiryChosen(app),
            audioWire = CaptureAudio.wire(CapturePrefs.audio(app)),
            audioChosen = CapturePrefs.audioChosen(app),
            floatCapture = CapturePrefs.floatOn(app),
        ),
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * There is no replay, so effects emitted with no collector are lost. tryEmit fails and drops
     * an effect only when 16 are already buffered for a slow collector.
     */
    private val _effects = MutableSharedFlow<Effect>(extraBufferCapacity = 16)
    val effects: SharedFlow<Effect> = _effects.asSharedFlow()

    // Ids of finished jobs already celebrated, so each one is announced once.
    private val seenDone = mutableSetOf<String>()

    /**
     * batchJob is the pending summary flush, and batchNames gathers finished job names until that
     * flush runs.
     */
    private var batchJob: Job? = null
    private val batchNames = mutableListOf<String>()

    init {
        viewModelScope.launch {
            // Each emission runs celebrate first. The rail then re-reads the current jobs value
            // rather than the emitted list, which picks up changes made since, such as celebrate's
            // dismissals.
            TransferCenter.jobs.collect { jobs ->
                celebrate(jobs)
                // The Home rail shows only jobs that are starting, running or failed.
                val rail = TransferCenter.jobs.value.filter {
                    it.state == TransferState.STARTING || it.state == TransferState.RUNNING ||
                        it.state == TransferState.FAILED
                }
                // The vault snapshot is also re-read on every job update.
                _state.update { it.copy(snapshot = repo.state(), activeJobs = rail) }
            }
        }
        viewModelScope.launch {
            TransferCenter.notices.collect { text -> flash(text) }
        }
        // A change in the capture session refreshes the vault snapshot.
        viewModelScope.launch {
            ShotSession.live.collect { _state.update { it.copy(snapshot = repo.state()) } }
        }
    }

    /** Vault maintenance, run off the main thread. */
    fun maintain() {
        // A failing maintain is swallowed, and refresh runs either way.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { repo.maintain() }
            refresh()
        }
    }

    /** Start a session, then land on the session screen. */
    fun startSession(name: String) {
        viewModelScope.launch {
            // Navigation to the session screen happens only after the repository call succeeds. A
            // failure shows its own message or the fallback text.
            runCatching { withContext(Dispatchers.IO) { repo.startSession(name) } }
                .onSuccess { refresh(); _effects.emit(Effect.Go("session")) }
                .onFailure { e -> flash(e.message ?: "Couldn't start the session") }
        }
    }

    /** Handle a share or PROCESS_TEXT intent. Idempotent. */
    fun consume(intent: Intent?) {
        intent ?: return
        // Only send actions can carry file uris; PROCESS_TEXT can only yield a URL or text.
        val send = intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE
        // PROCESS_TEXT carries selected text, not a file.
        val process = intent.action == Intent.ACTION_PROCESS_TEXT
        if (!send && !process) return
        // Mark the intent consumed so a share imports exactly once.
        if (intent.getBooleanExtra(HANDLED, false)) return

        val realFiles = if (send) Intake.uris(intent) else emptyList()
        // A URL is looked for only when no files were found, so files win when both are present.
        val shared = if (realFiles.isEmpty()) Intake.sharedUrl(intent) else null
        if (realFiles.isEmpty() && shared == null) {
            // Plain text is not a file: explain instead of storing anything.
            val text = Intake.sharedText(intent)
            // Blank or missing text returns without marking the intent, so a later call looks at
            // it again.
            if (!text.isNullOrBlank()) {
                intent.putExtra(HANDLED, true)
                flash("That's text, not a file. Long-press the image, video, or file and share that to TEMP.")
            }
            return
        }
        // Marked before the import starts, so a repeated consume of the same intent stops at the
        // check above.
        intent.putExtra(HANDLED, true)
        // Files wait for the expiry choice; a URL imports straight away.
        if (realFiles.isNotEmpty()) {
            // Uris are kept as strings in state and parsed back in confirmShare.
            _state.update { it.copy(pendingShare = PendingShare(realFiles.map(Uri::toString))) }
            _effects.tryEmit(Effect.Go("home"))
        } else {
            // shared is non-null here, because the case with no files and no URL returned above.
            importUrl(shared!!)
        }
    }

    fun confirmShare(expiryMs: Long) {
        // The pending share is cleared before importing, so a second confirm finds nothing and
        // returns.
        val pending = _state.value.pendingShare ?: return
        _state.update { it.copy(pendingShare = null) }
        importUris(pending.uris.map(Uri::parse), imported = false, expiryMs)
    }

    fun cancelShare() {
        if (_state.value.pendingShare == null) return
        _state.update { it.copy(pendingShare = null) }
        flash("Not TEMP'd")
    }

    /**
     * Each uri already running gets its own flash; the last one stays as the visible message.
     */
    fun importUris(uris: List<Uri>, imported: Boolean, expiryMs: Long? = null) {
        if (uris.isEmpty()) return
        // A uri that is already being transferred is skipped.
        val reqs = uris.mapNotNull { uri ->
            val src = uri.toString()
            TransferCenter.running(src)?.let { dup ->
                flash("Already TEMPing · ${progressLine(dup.done, dup.total)}")
                return@mapNotNull null
            }
            TransferRequest(src, null, src, imported, expiryMs)
        }
        // If every uri was a duplicate, no service starts and no navigation happens.
        if (reqs.isEmpty()) return
        TempTransferService.launch(getApplication(), reqs)
        _effects.tryEmit(Effect.Go("home"))
    }

    fun importUrl(url: String) {
        // Same duplicate check as importUris, keyed by the URL itself.
        TransferCenter.running(url)?.let { job ->
            flash("Already TEMPing · ${progressLine(job.done, job.total)}")
            return
        }
        TempTransferService.launch(
            getApplication(), listOf(TransferRequest(null, url, url, false)),
        )
        _effects.tryEmit(Effect.Go("home"))
    }

    fun cancelTransfer(id: String) { TransferCenter.requestCancel(id) }

    /**
     * A retry goes through importUrl, so a URL that is still running is refused with the progress
     * flash.
     */
    fun retryTransfer(url: String) = importUrl(url)

    /** Remove one job row. */
    fun dismissTransfer(id: String) { TransferCenter.dismiss(id) }

    /** Surface a one-shot note as the flash. */
    fun note(text: String) = flash(text)

    /** Drain a screenshot handoff: the note flashes once, the id opens the expiry ring. */
    fun consumeShotHandoff() {
        val note = prefs.getString("shot_note", null)
        val keptId = prefs.getString("shot_expiry_id", null)
        if (note == null && keptId == null) return
        // Both keys are removed before acting, so the handoff runs once even when the id no longer
        // matches an active file.
        prefs.edit().remove("shot_note").remove("shot_expiry_id").apply()
        if (!note.isNullOrBlank()) flash(note)
        // Only open the ring if the file is still there and active.
        if (!keptId.isNullOrBlank() &&
            repo.state().files.any { it.id == keptId && it.status == FileStatus.ACTIVE }
        ) _state.update { it.copy(shotId = keptId, snapshot = repo.state()) }
    }

    /** The shot-expiry ring: apply the chosen expiry to the shot. */
    fun applyShotExpiry(ms: Long) {
        // The ring closes before the write. A failed setExpiryFor is swallowed, and refresh still
        // runs.
        val id = _state.value.shotId ?: return
        _state.update { it.copy(shotId = null) }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { repo.setExpiryFor(id, ms) }
            refresh()
        }
    }

    /** Dismiss the ring without changing the shot. */
    fun dismissShotExpiry() {
        if (_state.value.shotId == null) return
        _state.update { it.copy(shotId = null) }
    }

    fun requestCaptureHub() = _state.update { it.copy(openCapture = true) }

    fun consumeCaptureHub() {
        if (!_state.value.openCapture) return
        _state.update { it.copy(openCapture = false) }
    }

    /** The Capture sheet's expiry default. */
    fun rememberCaptureExpiry(ms: Long) {
        CapturePrefs.rememberExpiry(getApplication(), ms)
        // The preference gets the raw value, but state holds it clamped at zero: -5 is stored as
        // -5 and shown as 0.
        _state.update { it.copy(captureExpiryMs = ms.coerceAtLeast(0), expiryChosen = true) }
    }

    fun rememberRecordAudio(wire: String) {
        // Parsing and then re-wiring leaves state with the canonical wire form of whatever was
        // parsed.
        val audio = CaptureAudio.parse(wire)
        CapturePrefs.rememberAudio(getApplication(), audio)
        _state.update { it.copy(audioWire = CaptureAudio.wire(audio), audioChosen = true) }
    }

    fun setFloatCapture(on: Boolean) {
        // Persisted under "float_t" in this class's own preferences.
        prefs.edit().putBoolean("float_t", on).apply()
        _state.update { it.copy(floatCapture = on) }
        // While a capture is live, refresh the service so the change applies now.
        if (ShotSession.live.value.mode != CaptureMode.NONE) {
            ShotService.refresh(getApplication())
        }
    }

    fun requestQs(kind: String) = _state.update { it.copy(qsKind = kind) }

    fun consumeQs() {
        if (_state.value.qsKind == null) return
        _state.update { it.copy(qsKind = null) }
    }

    /** Re-reads the live overlay permission. */
    fun refreshOverlay() = _state.update {
        // Called again when the screen returns, since the permission can change in system
        // settings.
        it.copy(canDrawOverlays = Settings.canDrawOverlays(getApplication()))
    }

    /** The settings expiry default, persisted immediately. */
    fun setExpiry(ms: Long) {
        // Written under "expiry_ms" in this class's preferences, and applied to state at once.
        prefs.edit().putLong("expiry_ms", ms).apply()
        _state.update { it.copy(defaultExpiryMs = ms) }
    }

    fun finishIntro() {
        prefs.edit().putBoolean(INTRO, true).apply()
        _state.update { it.copy(showIntro = false) }
    }

    fun replayIntro() = _state.update { it.copy(showIntro = true) }

    fun keep(id: String) {
        viewModelScope.launch {
            // busy is set at once. Both refresh and flash reset it on either outcome.
            _state.update { it.copy(busy = true) }
            // Read before the call, so the message can tell a first save from a repeat.
            val wasKept = repo.state().files.firstOrNull { it.id == id }?.kept == true
            runCatching { withContext(Dispatchers.IO) { repo.keep(id) } }
                .onSuccess { saved ->
                    refresh()
                    flash(
                        if (wasKept) "Already saved to ${keepFolder(saved.mime)}"
                        else "Saved a copy to ${keepFolder(saved.mime)}",
                    )
                }
                .onFailure { e ->
                    refresh(); flash(e.message ?: "Couldn't keep that file")
                }
        }
    }

    /** End the active session: export the keeps, clear the rest. */
    fun endSession(keepIds: Set<String>) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            // The plan is computed from the snapshot before ending. Its counts describe what
            // endSession is asked to do, and a planning failure leaves before any IO work.
            val plan = runCatching { Vault.planEnd(repo.state(), keepIds) }
                .getOrElse { e -> refresh(); flash(e.message ?: "No active session"); return@launch }
            runCatching { withContext(Dispatchers.IO) { repo.endSession(keepIds) } }
                .onSuccess {
                    refresh()
                    // For example, 2 kept and 3 cleared flashes "Kept 2. Moved 3 to Recently
                    // Gone."; 0 kept and 4 cleared flashes "Moved 4 to Recently Gone".
                    val kept = plan.exportIds.size
                    val cleared = plan.clearIds.size
                    flash(
                        if (kept == 0 && cleared == 0) "Session ended"
                        else if (kept == 0) "Moved $cleared to Recently Gone"
                        else "Kept $kept. Moved $cleared to Recently Gone.",
                    )
                    _effects.emit(Effect.Go("home"))
                }
                .onFailure { e -> refresh(); flash(e.message ?: "Nothing was cleared. The session is still here.") }
        }
    }

    fun remove(id: String) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { repo.removeToGone(id) } }
                .onSuccess { refresh(); flash("Moved to Recently Gone") }
                .onFailure { e -> refresh(); flash(e.message ?: "Couldn't move that file") }
        }
    }

    fun restore(id: String) {
        viewModelScope.launch {
            // The message says whether the file went back to a session.
            runCatching { withContext(Dispatchers.IO) { repo.restore(id) } }
                .onSuccess {
                    refresh()
                    // The session id is read from the refreshed state after the restore.
                    val sessionId = repo.state().files.firstOrNull { f -> f.id == id }?.sessionId
                    flash(if (sessionId != null) "Restored to the session" else "Restored")
                }
                .onFailure { e -> refresh(); flash(e.message ?: "Couldn't restore that file") }
        }
    }

    fun deleteForever(id: String) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { repo.deletePermanently(id) } }
                .onSuccess { refresh(); flash("TEMP's copy was deleted") }
                .onFailure { e -> refresh(); flash(e.message ?: "Couldn't delete that file") }
        }
    }

    /**
     * Open and share are handed to the UI as effects; nothing is done with the file here.
     */
    fun open(id: String) { _effects.tryEmit(Effect.Open(id)) }
    fun share(id: String) { _effects.tryEmit(Effect.Share(id)) }

    fun setTheme(mode: ThemeMode) {
        prefs.edit().putString(THEME, mode.name).apply()
        _state.update { it.copy(theme = mode) }
    }

    /** Cycles the persisted theme override. */
    fun cycleTheme() {
        // The cycle is SYSTEM to DARK to LIGHT and back to SYSTEM, each step persisted through
        // setTheme.
        val next = when (_state.value.theme) {
            ThemeMode.SYSTEM -> ThemeMode.DARK
            ThemeMode.DARK -> ThemeMode.LIGHT
            ThemeMode.LIGHT -> ThemeMode.SYSTEM
        }
        setTheme(next)
    }

    private fun celebrate(jobs: List<TransferJob>) {

        // Cancelled jobs dismiss themselves.
        for (job in jobs.filter { it.state == TransferState.CANCELLED }) TransferCenter.dismiss(job.id)
        // seenDone.add returns true only the first time an id is seen. A DONE job that shows up in
        // later emissions is therefore not counted again.
        val newlyDone = jobs.filter { it.state == TransferState.DONE && seenDone.add(it.id) }
        if (newlyDone.isEmpty()) return
        batchNames += newlyDone.map { it.name }
        // Cancelling the pending flush restarts the 450 ms window while names keep piling up. Two
        // jobs finishing 200 ms apart give a single "✓ 2 files TEMP'd".
        batchJob?.cancel()
        // After a short quiet window, clear finished rows and flash one summary for the batch.
        batchJob = viewModelScope.launch {
            delay(450)
            val names = batchNames.toList()
            batchNames.clear()
            // Every DONE job present at flush time is dismissed, not only the ones named in this
            // batch.
            for (job in TransferCenter.jobs.value.filter { it.state == TransferState.DONE }) {
                TransferCenter.dismiss(job.id)
            }
            when {
                names.isEmpty() -> Unit
                names.size == 1 -> flash("✓ ${names.first()} TEMP'd")
                else -> flash("✓ ${names.size} files TEMP'd")
            }
        }
    }

    /**
     * Every repository action ends here, so busy never outlives a finished call.
     */
    private fun refresh() = _state.update { it.copy(snapshot = repo.state(), busy = false) }

    private fun flash(text: String) {
        _state.update { it.copy(busy = false, message = text) }
        // Clear the message later unless another one replaced it.
        viewModelScope.launch {
            delay(3_200)
            // The match is by text. If the same text is flashed twice within the delay, the first
            // timer clears the second one early.
            _state.update { if (it.message == text) it.copy(message = null) else it }
        }
    }

    companion object {
        /**
         * Extra written onto the incoming intent itself to mark it as handled.
         */
        private const val HANDLED = "temp.handled"
        private const val THEME = "theme"
        private const val INTRO = "intro_seen"
        private const val LAST_KEY = "last_import"
        private const val LAST_AT = "last_import_at"
        private const val TAG = "TEMP"
    }
}
