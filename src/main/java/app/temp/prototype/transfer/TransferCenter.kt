/*
 * Keeps transfer jobs in one StateFlow list, newest first; begin adds a job, and progress,
 * markRunning and finish replace it by id through atomic updates. Cancellation is only a flag in a
 * concurrent set that the copying side must poll with isCancelled. Duplicate shares produce
 * one-off text on notices. persistRunning writes the STARTING and RUNNING jobs to prefs as JSON,
 * and restore reads them back in a later process as failed rows.
 */
package app.temp.prototype.transfer

import android.content.Context
import app.temp.core.progressLine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The process-wide list of transfer jobs, newest first, shared by the service and the rail.
 * Unfinished jobs are also saved to private prefs so a restart can show them as interrupted.
 */
object TransferCenter {
    private const val PREFS = "temp-transfers"
    private const val RUNNING = "running"

    private val _jobs = MutableStateFlow<List<TransferJob>>(emptyList())
    val jobs: StateFlow<List<TransferJob>> = _jobs.asStateFlow()

    // Buffered so tryEmit from the service never waits for a collector.
    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val notices: SharedFlow<String> = _notices.asSharedFlow()

    /**
     * Ids asked to stop, in a concurrent set so adds, checks and removals need no lock.
     */
    private val cancelled: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    fun begin(request: TransferRequest, name: String, total: Long): TransferJob {
        val job = TransferJob(
            id = UUID.randomUUID().toString(),
            sourceKey = request.sourceKey,
            uri = request.uri,
            url = request.url,
            name = name,
            total = total,
            startedAt = System.currentTimeMillis(),
        )
        // Prepending keeps the list newest first, which running relies on to find the latest job
        // for a source.
        _jobs.update { listOf(job) + it }
        return job
    }

    /**
     * All three values are replaced together; an unknown id changes nothing, since change maps
     * only matching rows.
     */
    fun progress(id: String, name: String, done: Long, total: Long) =
        change(id) { it.copy(name = name, done = done, total = total) }

    fun markRunning(id: String) = change(id) { it.copy(state = TransferState.RUNNING) }

    fun finish(id: String, state: TransferState, message: String?) =
        change(id) { it.copy(state = state, message = message) }

    /**
     * Only STARTING or RUNNING jobs count; with the list newest first this returns the latest such
     * job for the key.
     */
    fun running(sourceKey: String): TransferJob? = _jobs.value.firstOrNull {
        it.sourceKey == sourceKey && it.unfinished()
    }

    /**
     * Only records the request; the job keeps its state until finish is called for it.
     */
    fun requestCancel(id: String) {
        cancelled += id
    }

    fun isCancelled(id: String): Boolean = id in cancelled

    fun dismiss(id: String) {
        _jobs.update { jobs -> jobs.filter { it.id != id } }
        // Clearing the flag as well keeps the set from holding ids of jobs that are gone.
        cancelled -= id
    }

    fun signalDuplicate(sourceKey: String) {
        // A source still waiting in the queue has no job yet, so it gets no progress.
        val job = running(sourceKey)
        // tryEmit never suspends: with no collector the notice is dropped, and with 16 already
        // waiting it fails and is dropped.
        _notices.tryEmit(
            if (job != null) "Already TEMPing · ${progressLine(job.done, job.total)}"
            else "Already TEMPing",
        )
    }

    /** Saves the unfinished jobs; commit, not apply, so a kill right after still finds them. */
    fun persistRunning(context: Context) {
        val array = JSONArray()
        // Only unfinished jobs are saved, because finished ones need no recovery; a null uri or
        // url is stored as an empty string, which restore turns back into null.
        _jobs.value.filter { it.unfinished() }.forEach { job ->
            array.put(
                JSONObject()
                    .put("id", job.id)
                    .put("key", job.sourceKey)
                    .put("uri", job.uri ?: "")
                    .put("url", job.url ?: "")
                    .put("name", job.name)
                    .put("done", job.done)
                    .put("total", job.total)
                    .put("at", job.startedAt))
        }
        runCatching { prefs(context).edit().putString(RUNNING, array.toString()).commit() }
    }

    /**
     * Shows jobs saved by an earlier process as FAILED "Interrupted", then saves the current list
     * in their place. Ids already shown are skipped, and the saved list is replaced, so a second
     * call adds nothing.
     */
    fun restore(context: Context) {
        // A missing key or unreadable JSON reads as an empty array, so restore then only rewrites
        // the prefs.
        val saved = runCatching { JSONArray(prefs(context).getString(RUNNING, null) ?: "[]") }
            .getOrNull() ?: JSONArray()
        val restored = mutableListOf<TransferJob>()
        for (index in 0 until saved.length()) {
            val item = saved.optJSONObject(index) ?: continue
            // Entries without an id are skipped, since ids are what the merge below compares.
            val id = item.optString("id").takeIf(String::isNotBlank) ?: continue
            // A missing total becomes -1, the same unknown size a new TransferJob has, and a blank
            // name shows as File.
            restored += TransferJob(
                id = id,
                sourceKey = item.optString("key"),
                uri = item.optString("uri").takeIf(String::isNotBlank),
                url = item.optString("url").takeIf(String::isNotBlank),
                name = item.optString("name").ifBlank { "File" },
                state = TransferState.FAILED,
                done = item.optLong("done"),
                total = item.optLong("total", -1L),
                startedAt = item.optLong("at"),
                message = "Interrupted",
            )
        }
        // Restored rows go after the current ones as older, and any id already listed is left out.
        // Example: current [a] and saved [a, b] give [a, b], with b FAILED.
        _jobs.update { jobs -> jobs + restored.filter { old -> jobs.none { it.id == old.id } } }
        // The restored rows are FAILED, so this rewrite leaves them out and stores only what is
        // unfinished now; they are not read back again.
        persistRunning(context)
    }

    private fun change(id: String, edit: (TransferJob) -> TransferJob) {
        _jobs.update { jobs -> jobs.map { if (it.id == id) edit(it) else it } }
    }

    /**
     * STARTING and RUNNING are the only states treated as still in progress.
     */
    private fun TransferJob.unfinished() =
        state == TransferState.STARTING || state == TransferState.RUNNING

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
