/*
 * Runs a foreground service that copies batches of transfer requests, passed as a JSON string in
 * an Intent extra, into the vault on one background thread. onStartCommand shows the foreground
 * notification, takes a wake lock and network binding, and persists uri read grants. Then, under
 * the queue lock, it admits requests or flags a cancel, and starts a drain thread if none is
 * running. drain hands each request to runRequest, which opens the source, streams it through
 * Vaults' importStream, and reports state to TransferCenter and the notifications. The queue, the
 * claim set, the worker flag and latestStartId change together under the queue's monitor, and the
 * last drain thread stops the service with the newest start id.
 */
package app.temp.prototype.transfer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import app.temp.core.Origin
import app.temp.core.classifyShare
import app.temp.core.etaLabel
import app.temp.core.etaMillis
import app.temp.core.intakeExpiry
import app.temp.core.progressLine
import app.temp.core.transferFailureLabel
import app.temp.prototype.MainActivity
import app.temp.prototype.R
import app.temp.prototype.data.Intake
import app.temp.prototype.data.UrlIntake
import app.temp.prototype.data.Vaults
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Foreground service that copies queued files and URLs into the vault on a
 * worker thread. Each request's source key stays in [claimed] from enqueue
 * until completion, so a repeat of the same source is rejected by
 * [enqueue]. Intent extras carry only uris/urls, never bytes; the copy is
 * streamed.
 */
class TempTransferService : Service() {
    /**
     * Written only inside synchronized(queue) together with the request it arrived with. drain
     * reads it under the same lock, so stopSelf(id) is given the id of the newest start whose work
     * has already been seen.
     */
    @Volatile
    private var latestStartId: Int = 0
    /**
     * ArrayDeque is not thread-safe, so every read and write happens inside synchronized(queue).
     * The same monitor also guards the worker handoff.
     */
    private val queue = ArrayDeque<TransferRequest>()
    /**
     * True while a drain thread owns the queue. Because it is flipped with compareAndSet under the
     * queue lock, at most one drain thread takes requests at a time.
     */
    private val worker = AtomicBoolean(false)
    /**
     * Created lazily by holdForTransfer and reused on later starts; releaseHolds releases it in
     * onDestroy.
     */
    private var wake: PowerManager.WakeLock? = null
    /**
     * Non-null while an internet network request is registered, so holdForTransfer registers only
     * one; releaseHolds unregisters it and clears the field.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Source keys ([TransferRequest.sourceKey]: uri, else url) currently
     * queued or copying. A key is taken when a request is enqueued and
     * released once it has finished.
     */
    private val claimed: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    /**
     * Every start, cancel taps included, posts the channel and the foreground notification before
     * touching the queue, because a service launched with startForegroundService must call
     * startForeground promptly.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        holdForTransfer()
        // The notification shows the first active job in TransferCenter's list, whichever of
        // RUNNING or STARTING appears first.
        val current = TransferCenter.jobs.value.firstOrNull {
            it.state == TransferState.RUNNING || it.state == TransferState.STARTING
        }
        // Promote with a notification reflecting the current job, if any.
        val initial = if (current != null &&
            current.state == TransferState.RUNNING
        ) {
            // For a running job the bar shows done over total, plus a Cancel action bound to the
            // job id.
            notification(
                "TEMPing ${current.name}",
                progressLine(current.done, current.total),
                current.done,
                current.total,
                cancelId = current.id,
            )
        } else if (current != null) {
            // A total of -1 with a cancelId gives an indeterminate spinner in notification().
            notification("Starting", current.name, 0, -1, cancelId = current.id)
        } else {
            // With no cancelId this notification has no progress bar, no Cancel action and is not
            // ongoing.
            notification("Starting", "Opening the source", 0, -1)
        }
        startForeground(NOTIF, initial, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // Grants are persisted here, before the request waits in the queue, so reading can still
        // succeed when runRequest reaches it later.
        if (intent?.action != ACTION_CANCEL) {
            tryPersistAll(intent)
        }
        // Queue, claim-set and worker handoff change together under one lock.
        synchronized(queue) {
            // Recorded under the lock together with the request, so a worker that stops with this
            // id has already seen the work it brought.
            latestStartId = startId
            // A cancel only flags the job in TransferCenter; runRequest notices the flag before
            // opening the source or at its next progress callback.
            if (intent?.action == ACTION_CANCEL) {
                intent.getStringExtra(EXTRA_ID)?.let(TransferCenter::requestCancel)
            } else enqueue(intent)
            // If a drain thread is already running it picks up the new entries, since it only
            // exits after seeing an empty queue under this same lock.
            if (worker.compareAndSet(false, true)) {
                Thread(this::drain, "temp-transfer").start()
            }
        }
        // After the process is killed the system does not recreate the service, so queued requests
        // are not redelivered.
        return START_NOT_STICKY
    }

    /**
     * Recents swipe / process-task removal. Re-post the current state; the
     * drain worker is not cancelled.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // With no active job nothing is re-posted.
        val current = TransferCenter.jobs.value.firstOrNull {
            it.state == TransferState.RUNNING || it.state == TransferState.STARTING
        } ?: return
        val state = if (current.state == TransferState.RUNNING) notification(
            "TEMPing ${current.name}",
            progressLine(current.done, current.total),
            current.done,
            current.total,
            cancelId = current.id,
        ) else notification("Starting", current.name, 0, -1, cancelId = current.id)
        // Any failure from startForeground here is swallowed, so task removal never ends the
        // service with an exception.
        runCatching {
            startForeground(NOTIF, state, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        }
    }

    override fun onDestroy() {
        // Claims of requests that were queued but never started are released so the same sources
        // can be sent again. A request still copying keeps its claim until drain's finally removes
        // it.
        synchronized(queue) {
            queue.forEach { claimed.remove(it.sourceKey) }
            queue.clear()
        }
        releaseHolds()
        super.onDestroy()
    }

    /**
     * Admit requests: a key already queued or copying, or repeated inside
     * this one intent, is rejected and reported as a duplicate instead.
     */
    private fun enqueue(intent: Intent?) {
        // Keys seen in this intent. Because of short-circuit order, a repeat inside the intent is
        // rejected before claimed is consulted; for keys [a, b, a] with b already copying, the
        // first a is queued while b and the second a are reported as duplicates.
        val sliceKeys = HashSet<String>()
        parse(intent).forEach { request ->
            if (sliceKeys.add(request.sourceKey) && claimed.add(request.sourceKey)) {
                // onStartCommand already holds this monitor; Java monitors are reentrant, so the
                // nested lock does not block.
                synchronized(queue) { queue.addLast(request) }
            } else {
                TransferCenter.signalDuplicate(request.sourceKey)
            }
        }
    }

    /**
     * Drains one request at a time and only stops when the queue is empty.
     */
    private fun drain() {
        try {
            while (true) {
                // Only the removal happens under the lock; runRequest runs outside it, so new
                // starts can enqueue while a copy is in progress.
                val request = synchronized(queue) {
                    if (queue.isEmpty()) null else queue.removeFirst()
                } ?: break
                try {
                    runRequest(request)
                } finally {
                    // The claim is dropped even if runRequest throws something it does not catch,
                    // such as an Error.
                    claimed.remove(request.sourceKey)
                }
            }
        } finally {
            // Clearing worker and checking the queue in one locked block means a concurrent
            // onStartCommand either sees false and starts its own thread, or has already queued
            // work that this check sees. Leftover work gets a new thread and a null result so the
            // service keeps running.
            val finalStartId = synchronized(queue) {
                worker.set(false)
                if (queue.isNotEmpty() && worker.compareAndSet(false, true)) {
                    Thread(this::drain, "temp-transfer").start()
                    null
                } else latestStartId
            }
            // stopForeground removes the progress notification NOTIF. stopSelf(startId) stops the
            // service only when no later start has arrived.
            if (finalStartId != null) {
                TransferCenter.persistRunning(this)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(finalStartId)
            }
        }
    }

    /**
     * Registers a job with a placeholder name and unknown total (-1), then replaces both once the
     * source is open. Every outcome ends in finish with DONE, CANCELLED or FAILED, followed by
     * cleanup in finally.
     */
    private fun runRequest(request: TransferRequest) {
        val repo = Vaults.get(this)
        val job = TransferCenter.begin(
            request,
            placeholderName(request),
            -1,
        )
        TransferCenter.persistRunning(this)

        var opened: OwnedSource? = null
        try {
            // A cancel that arrived while the request waited ends it here, before any source is
            // opened. The catch recognises the "Cancelled" message.
            if (TransferCenter.isCancelled(job.id)) throw IllegalStateException("Cancelled")
            val source = openSource(request)
            opened = source
            TransferCenter.progress(job.id, source.name, 0, source.length)
            // Large or unknown-length sources get progress and completion
            // notifications.
            val escalated = source.length >= LARGE || source.length < 0
            var running = false
            // The source is already open; the open lambda hands over that same stream. The
            // callback flips the job to running on its first nonzero byte count.
            val entry = repo.importStream(
                name = source.name,
                mime = source.mime,
                origin = source.origin,
                expiresAt = intakeExpiry(
                    request.expiryMs, System.currentTimeMillis(), ExpiryPrefs.millis(this)),
                totalHint = source.length,
                open = { source.stream },
            ) { done, total ->
                if (!running && done > 0L) {
                    running = true
                    TransferCenter.markRunning(job.id)
                }
                report(job.id, done, total, escalated, job.startedAt)
                // Throwing from inside the callback aborts importStream; the catch below turns it
                // into CANCELLED.
                if (TransferCenter.isCancelled(job.id)) {
                    throw IllegalStateException("Cancelled")
                }
            }
            // Mark running even if no byte callback arrived before the import
            // returned.
            if (!running) TransferCenter.markRunning(job.id)
            // Both values are the stored entry's size, so the job reads as complete even when the
            // source length was unknown.
            TransferCenter.progress(job.id, entry.name, entry.size, entry.size)
            TransferCenter.finish(job.id, TransferState.DONE, "TEMP'd")
            // DONE_NOTIF is a separate id from NOTIF, so it stays visible after drain removes the
            // foreground notification.
            if (escalated) {
                getSystemService(NotificationManager::class.java)
                    .notify(DONE_NOTIF, notification(
                        "TEMP'd",
                        entry.name,
                        entry.size,
                        entry.size,
                    ))
            }
        } catch (e: Exception) {
            // A cancel that surfaces as some other exception, for example a read failing after
            // cancellation, still counts as cancelled because the flag is checked as well.
            val cancelled = e.message == "Cancelled" || TransferCenter.isCancelled(job.id)
            val message = if (cancelled) "Cancelled" else failureText(e)
            TransferCenter.finish(
                job.id,
                if (cancelled) TransferState.CANCELLED else TransferState.FAILED,
                message,
            )
            if (!cancelled) {
                // retryUrl is non-null only for url requests, so uri failures get no Retry action.
                getSystemService(NotificationManager::class.java)
                    .notify(FAIL_NOTIF, notification(
                        "Couldn't TEMP this file",
                        message,
                        0,
                        0,
                        retryUrl = request.url,
                    ))
            }
        } finally {
            // Closing is wrapped so a failing close does not skip the permission release below.
            opened?.close?.let { runCatching { it() } }
            // The persisted read grant is released for every uri request, whatever the outcome.
            request.uri?.let {
                runCatching {
                    contentResolver.releasePersistableUriPermission(
                        Uri.parse(it), Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
            TransferCenter.persistRunning(this)
        }
    }

    private fun openSource(request: TransferRequest): OwnedSource {
        val uriText = request.uri
        if (uriText != null) {
            val uri = Uri.parse(uriText)
            // Persisted again here, right before opening, in case the earlier attempt in
            // onStartCommand did not succeed.
            tryPersist(uri)
            val name = Intake.displayName(contentResolver, uri)
            val mime = Intake.mime(contentResolver, uri, name)
            // Explicit in-app imports are IMPORTED; other uris are classified
            // by their scheme, authority and path.
            val origin = if (request.imported) Origin.IMPORTED
                else classifyShare(uri.scheme, uri.authority, uri.path)
            // A negative length is treated downstream as unknown: it counts as escalated and gives
            // an indeterminate bar.
            val length = Intake.size(contentResolver, uri)
            // Prefer a file descriptor; the stream owns a dup() of it when the
            // provider allows one, otherwise the descriptor itself. Providers
            // without a descriptor fall back to a plain input stream.
            runCatching { contentResolver.openFileDescriptor(uri, "r") }.getOrNull()?.let { parcel ->
                val duplicate = runCatching { parcel.dup() }.getOrElse { parcel }
                // The original is closed only when a separate copy exists, so exactly one
                // descriptor stays open, owned by the stream and its close action.
                if (duplicate !== parcel) runCatching { parcel.close() }
                return OwnedSource(
                    name, mime, origin, length,
                    ParcelFileDescriptor.AutoCloseInputStream(duplicate),
                ) { runCatching { duplicate.close() } }
            }
            // The "Source no longer available" message is one of the labels failureText looks for
            // in the cause chain.
            val stream = contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("Source no longer available")
            return OwnedSource(name, mime, origin, length, stream) {
                runCatching { stream.close() }
            }
        }
        // A request with neither a uri nor a url fails here and is recorded as FAILED.
        val url = request.url ?: throw IllegalStateException("Nothing to TEMP")
        // Url sources are always tagged Origin.FIRST and use UrlIntake's own close action.
        val opened = UrlIntake.open(url)
        return OwnedSource(
            opened.name,
            opened.mime,
            Origin.FIRST,
            opened.length,
            opened.stream,
            opened.close,
        )
    }

    /**
     * Pairs an open stream with the action that releases what backs it; runRequest calls close
     * exactly once, in its finally block.
     */
    private class OwnedSource(
        val name: String,
        val mime: String,
        val origin: Origin,
        val length: Long,
        val stream: InputStream,
        val close: () -> Unit,
    )

    /**
     * A url whose last path segment is photo.jpg?s=1 yields photo.jpg. A url ending in '/' and
     * every uri request yield "File".
     */
    private fun placeholderName(request: TransferRequest): String {
        request.url?.takeIf { it.isNotBlank() }?.let {
            return it.substringAfterLast('/').substringBefore('?').ifBlank { "File" }
        }
        return "File"
    }

    /**
     * Parses the intent independently of enqueue, so each uri is persisted even if enqueue later
     * rejects it as a duplicate.
     */
    private fun tryPersistAll(intent: Intent?) {
        parse(intent).forEach { request ->
            request.uri?.let { tryPersist(Uri.parse(it)) }
        }
    }

    /**
     * Failures are ignored; a uri without a persistable grant is read with whatever temporary
     * grant it still has.
     */
    private fun tryPersist(uri: Uri) {
        runCatching {
            contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun holdForTransfer() {
        // The lock is built once and kept in wake; the acquire below times out after 6 × 60 × 60 ×
        // 1,000 = 21,600,000 ms, that is six hours.
        val power = wake ?: (getSystemService(PowerManager::class.java)
            .newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "temp:transfer",
            ).also {
                // Not reference-counted, so a single release() frees it however many times it was
                // acquired.
                it.setReferenceCounted(false)
                wake = it
            })
        // Bounded hold, acquired whenever work starts; releaseHolds() frees
        // it when the service is destroyed.
        if (!power.isHeld) power.acquire(6 * 60 * 60 * 1_000L)

        runCatching {
            val connectivity = getSystemService(ConnectivityManager::class.java)
                ?: return@runCatching
            // Routes the whole process's sockets through the network active at start; releaseHolds
            // undoes this by binding to null.
            connectivity.activeNetwork?.let(connectivity::bindProcessToNetwork)
            if (networkCallback == null) {
                // The callback does nothing. Registering it keeps an internet-capable network
                // requested while the service is alive.
                val callback = object : ConnectivityManager.NetworkCallback() {}
                connectivity.requestNetwork(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                    callback,
                )
                networkCallback = callback
            }
        }
    }

    /**
     * Called only from onDestroy. Each step is wrapped so one failure does not skip the others.
     */
    private fun releaseHolds() {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        networkCallback?.let { callback ->
            runCatching { connectivity?.unregisterNetworkCallback(callback) }
        }
        networkCallback = null
        runCatching { connectivity?.bindProcessToNetwork(null) }
        // release() is called only while held, since the lock may already have timed out.
        wake?.takeIf { it.isHeld }?.let { runCatching { it.release() } }
    }

    /**
     * For example, a wrapper exception whose cause's message maps to "Source timed out" returns
     * that label even if the top-level message maps to something else.
     */
    private fun failureText(error: Exception): String {
        // Prefer a known reachability class found anywhere in the cause
        // chain; otherwise map the top-level message.
        var cause: Throwable? = error
        while (cause != null) {
            val label = cause.message?.let { transferFailureLabel(it) }
            when (label) {
                "Connection aborted", "Source timed out", "Permission lost",
                "Source no longer available" -> return label
            }
            cause = cause.cause
        }
        return transferFailureLabel(error.message)
    }

    /**
     * Throttle timestamp for report, shared by all jobs this service instance runs.
     */
    private var lastPaint = 0L
    private fun report(
        id: String,
        done: Long,
        total: Long,
        escalated: Boolean,
        startedAt: Long,
    ) {
        val now = System.currentTimeMillis()
        // The final callback, where done reaches a known total, always passes the throttle.
        // Callbacks 100 ms apart are painted roughly every third one.
        val known = total > 0 && done >= total
        if (!known && now - lastPaint < 300) return
        lastPaint = now
        val current = TransferCenter.jobs.value.firstOrNull { it.id == id }
        // When the callback has no total, the job's stored total is used, which may itself be -1.
        val effectiveTotal = if (total > 0) total else current?.total ?: -1L
        TransferCenter.progress(id, current?.name ?: "File", done, effectiveTotal)
        // Small transfers, and jobs not yet marked running, update TransferCenter only and leave
        // the notification alone.
        if (!escalated || current?.state == TransferState.STARTING) return
        val name = current?.name ?: "File"
        val line = progressLine(done, effectiveTotal)
        // When etaMillis returns null, the text is the progress line without an ETA.
        val eta = etaMillis(
            done,
            effectiveTotal,
            now - (current?.startedAt ?: startedAt),
        )
        getSystemService(NotificationManager::class.java).notify(
            NOTIF,
            notification(
                "TEMPing $name",
                eta?.let { "$line · ${etaLabel(it)}" } ?: line,
                done,
                effectiveTotal,
                cancelId = id,
            ),
        )
    }

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        // Once the channel exists it is left as it is.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                // Low importance: progress updates without sound or peeking.
                NotificationChannel(
                    CHANNEL,
                    "TEMPing",
                    NotificationManager.IMPORTANCE_LOW,
                )
            )
        }
    }

    private fun notification(
        title: String,
        text: String,
        done: Long,
        total: Long,
        retryUrl: String? = null,
        cancelId: String? = null,
    ): Notification {
        // Tapping any of these notifications opens MainActivity.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            // Only active transfers (those with a cancel action) are ongoing.
            .setOngoing(cancelId != null)
        // For example, done 1,048,576 of total 2,097,152 gives 50. coerceIn keeps the value at 100
        // if done overshoots total.
        if (total > 0L) {
            builder.setProgress(
                100,
                (done.coerceAtLeast(0L) * 100 / total).toInt().coerceIn(0, 100),
                false,
            )
        } else if (cancelId != null) {
            // Indeterminate foreground work gets an animated state. Terminal
            // notifications omit progress and therefore have no spinner.
            builder.setProgress(0, 0, true)
        }
        if (cancelId != null) {
            // Using the job id's hash as the request code gives different jobs separate
            // PendingIntents instead of one overwritten by FLAG_UPDATE_CURRENT.
            val cancel = PendingIntent.getService(
                this,
                cancelId.hashCode(),
                Intent(this, TempTransferService::class.java)
                    .setAction(ACTION_CANCEL)
                    .putExtra(EXTRA_ID, cancelId),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            builder.addAction(Notification.Action.Builder(null, "Cancel", cancel).build())
        }
        if (!retryUrl.isNullOrBlank()) {
            // Retry re-enters onStartCommand as a batch of one url request keyed by the url
            // itself. If that url is already claimed, it is reported as a duplicate.
            val retry = PendingIntent.getService(
                this,
                retryUrl.hashCode(),
                Intent(this, TempTransferService::class.java)
                    .putExtra(EXTRA_REQUESTS, encode(listOf(TransferRequest(
                        uri = null,
                        url = retryUrl,
                        sourceKey = retryUrl,
                        imported = false,
                    )))),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            builder.addAction(Notification.Action.Builder(null, "Retry", retry).build())
        }
        return builder.build()
    }

    /**
     * The service only works through start intents; binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "temp-transfer"
        /**
         * This one id is shared by the foreground notification and the progress updates from
         * report.
         */
        private const val NOTIF = 42
        private const val DONE_NOTIF = 43
        private const val FAIL_NOTIF = 44
        private const val LARGE = 2L * 1024 * 1024
        const val EXTRA_REQUESTS = "requests"
        private const val ACTION_CANCEL = "app.temp.prototype.CANCEL"
        private const val EXTRA_ID = "id"

        /**
         * Start the service as a foreground service with the given requests.
         * An empty batch starts nothing.
         */
        fun launch(context: Context, requests: List<TransferRequest>) {
            if (requests.isEmpty()) return
            val service = Intent(context, TempTransferService::class.java)
                .putExtra(EXTRA_REQUESTS, encode(requests))
            // The service must then call startForeground promptly, which onStartCommand does
            // before anything else.
            context.startForegroundService(service)
        }

        /**
         * Serialize a request batch into the service's Intent extra: a JSON
         * array with one object per request, read back by [parse]. No bytes
         * ride along; every request resolves its source from a uri or a url.
         */
        fun encode(requests: List<TransferRequest>): String {
            // A null uri or url is written as "" and a null expiry as JSON null; parse maps blanks
            // back to null.
            val array = JSONArray()
            requests.forEach { request ->
                array.put(
                    JSONObject()
                        .put("uri", request.uri ?: "")
                        .put("url", request.url ?: "")
                        .put("key", request.sourceKey)
                        .put("imp", request.imported)
                        .put("exp", request.expiryMs ?: JSONObject.NULL))
            }
            return array.toString()
        }

        fun parse(intent: Intent?): List<TransferRequest> {
            val encoded = intent?.getStringExtra(EXTRA_REQUESTS) ?: return emptyList()
            // Malformed JSON yields an empty batch, so the drain thread finds nothing and stops
            // the service.
            val array = runCatching { JSONArray(encoded) }.getOrNull() ?: return emptyList()
            val requests = mutableListOf<TransferRequest>()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val uri = item.optString("uri").takeIf(String::isNotBlank)
                // A missing key falls back to the uri, then the url.
                val url = item.optString("url").takeIf(String::isNotBlank)
                val key = item.optString("key").takeIf(String::isNotBlank)
                    ?: uri
                    ?: url
                // A missing or null "exp" gives a null expiryMs, which runRequest passes to
                // intakeExpiry as is.
                val expiryMs = if (item.has("exp") && !item.isNull("exp")) {
                    item.getLong("exp")
                } else null
                // An entry with no key, uri or url is dropped silently.
                if (key != null) requests += TransferRequest(
                    uri,
                    url,
                    key,
                    item.optBoolean("imp"),
                    expiryMs,
                )
            }
            return requests
        }

    }
}
