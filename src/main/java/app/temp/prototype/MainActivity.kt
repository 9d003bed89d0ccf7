package app.temp.prototype

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import app.temp.core.CaptureAudio
import app.temp.core.CaptureKind
import app.temp.prototype.capture.CaptureMode
import app.temp.prototype.capture.CapturePrefs
import app.temp.prototype.capture.CaptureTileService
import app.temp.prototype.capture.ShotService
import app.temp.prototype.capture.ShotSession
import app.temp.prototype.ui.ScreenContentLambda
import kotlinx.coroutines.launch

/** The launcher and share target: shows the screens over TempViewModel and hands intents to it. */
class MainActivity : ComponentActivity() {
    private val vm: TempViewModel by viewModels()

    // The capture kind waiting for the user's screen-capture consent.
    private var pendingKind: CaptureKind? = null

    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val kind = pendingKind ?: return@registerForActivityResult
        pendingKind = null
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            ShotService.start(this, kind, result.resultCode, data)
        } else {
            vm.note("Capture cancelled")
        }
    }

    // Audio needs RECORD_AUDIO; a refusal still asks for the screen, and the service then records
    // without the audio it may not take.
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        askScreen()
    }

    // Transfer progress and capture notifications need this from Android 13 on.
    private val notifyPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent {
            val state by vm.state.collectAsState()
            ScreenContentLambda(
                state, vm.effects,
                { vm.finishIntro() },
                { vm.startSession(it as String) },
                { vm.confirmShare(it as Long) },
                { vm.importUrl(it as String) },
                { vm.cancelTransfer(it as String) },
                { vm.dismissTransfer(it as String) },
                { vm.applyShotExpiry(it as Long) },
                { vm.rememberCaptureExpiry(it as Long) },
                { vm.rememberRecordAudio(it as String) },
                { vm.cancelShare() },
                { vm.setFloatCapture(it as Boolean) },
                { vm.setExpiry(it as Long) },
                { vm.keep(it as String) },
                { @Suppress("UNCHECKED_CAST") vm.endSession(it as Set<String>) },
                { vm.remove(it as String) },
                { vm.dismissShotExpiry() },
                { vm.consumeCaptureHub() },
                { uris, imported, expiryMs ->
                    @Suppress("UNCHECKED_CAST")
                    vm.importUris(uris as List<Uri>, imported as Boolean, expiryMs as Long?)
                },
                { vm.consumeQs() },
                { vm.replayIntro() },
                { vm.restore(it as String) },
                { vm.cycleTheme() },
                { vm.deleteForever(it as String) },
                { vm.requestCaptureHub() },
                { requestCapture(CaptureKind.SCREENSHOT) },
                { requestCapture(CaptureKind.RECORDING) },
                { vm.open(it as String) },
                { vm.share(it as String) },
                0, 0, 0,
            )()
        }
        handle(intent)
        // A capture ended with TEMP on screen (Home's End or Stop) hands off at once, not on the next resume.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ShotSession.live.collect { if (it.mode == CaptureMode.NONE) vm.consumeShotHandoff() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        vm.maintain()
        vm.consumeShotHandoff()
        vm.refreshOverlay()
    }

    private fun handle(intent: Intent?) {
        vm.consume(intent)
        // The kind is taken once, so the activity coming back does not open the Quick screen again.
        intent?.getStringExtra(CaptureTileService.EXTRA_KIND)?.let {
            intent.removeExtra(CaptureTileService.EXTRA_KIND)
            vm.requestQs(it)
        }
    }

    private fun requestCapture(kind: CaptureKind) {
        pendingKind = kind
        val audio = CapturePrefs.audio(this)
        if (kind == CaptureKind.RECORDING && CaptureAudio.needsRecordPermission(audio) &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) micPermission.launch(Manifest.permission.RECORD_AUDIO) else askScreen()
    }

    private fun askScreen() {
        consent.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
    }
}
