package app.temp.prototype

import app.temp.core.VaultSnapshot
import app.temp.prototype.transfer.ExpiryPrefs
import app.temp.prototype.transfer.TransferJob

/**
 * Screen state whose fields are all vals with defaults, so UiState() is the starting state and an
 * update can be a copy() with the changed fields. Both expiry defaults are ExpiryPrefs.DAY_MS, one
 * day. The *Chosen flags tell an explicit pick apart from a value equal to its
 * default.
 */
data class UiState(
    val snapshot: VaultSnapshot = VaultSnapshot(),
    val busy: Boolean = false,
    val message: String? = null,
    val theme: ThemeMode = ThemeMode.SYSTEM,
    // Live state of the transfer jobs.
    val activeJobs: List<TransferJob> = emptyList(),
    // Default auto-delete expiry from Settings, in ms (defaults to 24h).
    val defaultExpiryMs: Long = ExpiryPrefs.DAY_MS,
    // Whether the intro walkthrough is shown.
    val showIntro: Boolean = false,
    // A file/text shared into the app from another app, held here until it can be handled.
    val pendingShare: PendingShare? = null,
    // The shot that a capture request wants opened.
    val shotId: String? = null,
    // A pending "open the camera for this shot" request.
    val openCapture: Boolean = false,
    // User allowed "draw over other apps" — the floating capture bubble may be shown.
    val canDrawOverlays: Boolean = false,
    // The last capture expiry choice, kept separate from `defaultExpiryMs`, the Settings default.
    val captureExpiryMs: Long = ExpiryPrefs.DAY_MS,
    // Whether the expiry was explicitly chosen for the capture being opened.
    val expiryChosen: Boolean = false,
    // Screen-record audio source for the next screen capture.
    val audioWire: String = "none",
    // Whether audio was explicitly chosen for the capture being opened.
    val audioChosen: Boolean = false,
    // Whether a floating capture was requested.
    val floatCapture: Boolean = false,
    // The kind of quick action that is waiting for the vault lock.
    val qsKind: String? = null,
)
