/*
 * Draws the TEMP UI in Compose. screenContentBody picks a palette, shows one Dest screen, lays
 * sheets, a busy spinner and a message over it, and turns effects into navigation or view and
 * share intents. Home is screenBody, which splits the vault snapshot into active, gone and media
 * files and fills a list or a three-column grid through ListContentLambda and GridContentLambda,
 * with MediaPreview over them when a tile is chosen. Data and actions come in as parameters, from
 * ShotSession or from the repository; only navigation, the open sheet, the lane, the preview id
 * and typed text are held here.
 */
package app.temp.prototype.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.provider.Settings
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import app.temp.core.CaptureAudio
import app.temp.core.CaptureClock
import app.temp.core.FileStatus
import app.temp.core.RecordAudio
import app.temp.core.TempFile
import app.temp.core.TempStats
import app.temp.core.Vault
import app.temp.core.VaultSnapshot
import app.temp.core.etaLabel
import app.temp.core.etaMillis
import app.temp.core.expiryChoiceLabel
import app.temp.core.expiryLabel
import app.temp.core.fileCountLabel
import app.temp.core.formatBytes
import app.temp.core.formatCleared
import app.temp.core.originLabel
import app.temp.core.progressLine
import app.temp.core.recoverableLabel
import app.temp.core.transferFailureLabel
import app.temp.core.typeLabel
import app.temp.prototype.Effect
import app.temp.prototype.TempApplication
import app.temp.prototype.ThemeMode
import app.temp.prototype.UiState
import app.temp.prototype.capture.CaptureLive
import app.temp.prototype.capture.CaptureMode
import app.temp.prototype.capture.ShotService
import app.temp.prototype.capture.ShotSession
import app.temp.prototype.transfer.TransferJob
import app.temp.prototype.transfer.TransferState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow

/**
 * One hour in milliseconds, 3,600,000; the expiry choices run from 1 to 168 hours.
 */
private const val HOUR = 60L * 60L * 1000L

// The expiry choices offered everywhere; 0 is "Manual" (no expiry).
private val EXPIRY_CHOICES = listOf(HOUR, 6 * HOUR, 24 * HOUR, 72 * HOUR, 168 * HOUR, 0L)

/**
 * The lane names are both the chip labels and the values kept in the lane state, so HomeIntro
 * compares against these same strings.
 */
private const val LANE_FILES = "Files"
private const val LANE_MEDIA = "Pictures & videos"

/** The root: theme, navigation between the Dest screens, the effects, and the sheets over them. */
@Composable
fun screenContentBody(
    state: UiState,
    effects: SharedFlow<*>,
    onFinishIntro: () -> Any?,
    onStartSession: (Any?) -> Any?,
    onConfirmShare: (Any?) -> Any?,
    onImportUrl: (Any?) -> Any?,
    onCancelTransfer: (Any?) -> Any?,
    onDismissTransfer: (Any?) -> Any?,
    onApplyShotExpiry: (Any?) -> Any?,
    onRememberCaptureExpiry: (Any?) -> Any?,
    onRememberRecordAudio: (Any?) -> Any?,
    onCancelShare: () -> Any?,
    onSetFloatCapture: (Any?) -> Any?,
    onSetExpiry: (Any?) -> Any?,
    onKeep: (Any?) -> Any?,
    onEndSession: (Any?) -> Any?,
    onRemove: (Any?) -> Any?,
    onDismissShotExpiry: () -> Any?,
    onConsumeCaptureHub: () -> Any?,
    onImportUris: (Any?, Any?, Any?) -> Any?,
    onConsumeQs: () -> Any?,
    onReplayIntro: () -> Any?,
    onRestore: (Any?) -> Any?,
    onCycleTheme: () -> Any?,
    onDeleteForever: (Any?) -> Any?,
    onRequestCaptureHub: () -> Any?,
    onStartScreenshots: () -> Any?,
    onStartRecording: () -> Any?,
    onOpen: (Any?) -> Any?,
    onShare: (Any?) -> Any?,
    slot0: Int,
    slot1: Int,
    slot2: Int,
) {
    // SYSTEM reads the device's dark setting at composition, so a change there recomposes into the
    // other palette without touching state.theme.
    val palette = when (state.theme) {
        ThemeMode.LIGHT -> LightPalette
        ThemeMode.DARK -> DarkPalette
        ThemeMode.SYSTEM -> if (isSystemInDarkTheme()) DarkPalette else LightPalette
    }
    val context = LocalContext.current
    // Capture status comes straight from ShotSession rather than UiState, so the header and the
    // hub follow ShotService as it changes.
    val capture by ShotSession.live.collectAsState()
    // Navigation and the Add sheet live only in this composition and are not saved, so recreating
    // it starts again at Home with no sheet.
    var dest by remember { mutableStateOf<Dest>(Dest.Home) }
    var showAdd by remember { mutableStateOf(false) }
    // The effects collector below is launched once per flow, so it reads state through this holder
    // to look ids up in the latest snapshot rather than the one it started with.
    val current by rememberUpdatedState(state)
    // Both End and Stop in the UI call this, which stops ShotService whatever the capture mode.
    val stopCapture: () -> Any? = { ShotService.stop(context) }
    // Cancelling the picker gives an empty list and imports nothing; a pick passes the uris on
    // with true and null.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) onImportUris(uris, true, null)
    }

    // Go names a screen by string and is ignored when destOf does not know it; Open and Share act
    // only while the id is still in the snapshot, and a failing startActivity, such as no app to
    // handle it, is swallowed.
    LaunchedEffect(effects) {
        effects.collect { effect ->
            when (effect) {
                is Effect.Go -> destOf(effect.where)?.let { dest = it }
                is Effect.Open -> current.snapshot.files.firstOrNull { it.id == effect.id }?.let { f ->
                    runCatching { context.startActivity(app.temp.prototype.data.Keeper.viewIntent(context, f)) }
                }
                is Effect.Share -> current.snapshot.files.firstOrNull { it.id == effect.id }?.let { f ->
                    runCatching { context.startActivity(app.temp.prototype.data.Keeper.shareIntent(context, f)) }
                }
            }
        }
    }
    // The flag is consumed right after navigating so it falls back to false; the next request then
    // changes the key again and reruns the effect, which a flag left true would not do.
    LaunchedEffect(state.openCapture) {
        if (state.openCapture) {
            dest = Dest.Review
            onConsumeCaptureHub()
        }
    }
    // Same pattern as openCapture: any non-null qsKind opens Quick and is then cleared.
    LaunchedEffect(state.qsKind) {
        if (state.qsKind != null) {
            dest = Dest.Quick
            onConsumeQs()
        }
    }
    // While both are enabled the handler registered later wins, so Back closes the Add sheet first
    // and only then leaves a screen for Home.
    BackHandler(enabled = dest != Dest.Home) { dest = Dest.Home }
    BackHandler(enabled = showAdd) { showAdd = false }

    // The Material scheme mirrors the palette so stock components such as Checkbox, Switch and the
    // progress indicators match the custom colors.
    val scheme = if (palette.dark) {
        darkColorScheme(primary = palette.accent, onPrimary = palette.onAccent, background = palette.bg, surface = palette.surface, onSurface = palette.ink)
    } else {
        lightColorScheme(primary = palette.accent, onPrimary = palette.onAccent, background = palette.bg, surface = palette.surface, onSurface = palette.ink)
    }
    // Every composable here reads LocalPalette.current, so each must be composed under this
    // provider.
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(colorScheme = scheme) {
            ProvideTextStyle(TextStyle(fontFamily = Outfit, color = palette.ink, fontSize = 15.sp)) {
                Box(Modifier.fillMaxSize().background(palette.bg).systemBarsPadding()) {
                    // Shared as the Back action of every screen that returns to Home.
                    val home = { dest = Dest.Home }
                    when (dest) {
                        Dest.Home -> Column(Modifier.fillMaxSize()) {
                            // The weighted box takes the height left after SessionBar, so the bar
                            // stays pinned at the bottom while the lists scroll.
                            Box(Modifier.weight(1f)) {
                                // Home's content is built by ScreenBodyLambda and then invoked;
                                // stopCapture fills both capture actions and the two zeros fill
                                // slot0 and slot1.
                                ScreenBodyLambda(
                                    state.snapshot, state.activeJobs,
                                    { dest = Dest.Settings }, { showAdd = true }, onRequestCaptureHub,
                                    onOpen, onShare, onKeep, onRemove, onCancelTransfer, onImportUrl, onDismissTransfer,
                                    { dest = Dest.Gone }, capture, stopCapture, stopCapture, 0, 0,
                                )()
                            }
                            SessionBar(state.snapshot, onStartSession) { dest = Dest.Session }
                        }
                        Dest.Session -> SessionScreen(state.snapshot, onEndSession, home)
                        // Starting screenshots or a recording also returns to Home; the audio
                        // button passes on the value after the current wire string in the cycle.
                        Dest.Review -> ReviewBodyLambda(
                            capture, state.expiryChosen, state.audioChosen, state.captureExpiryMs, state.audioWire,
                            home,
                            { onStartScreenshots(); dest = Dest.Home },
                            { onStartRecording(); dest = Dest.Home },
                            { onRememberRecordAudio(nextAudio(state.audioWire)) },
                            onRememberCaptureExpiry, stopCapture, stopCapture, 0, 0,
                        )()
                        Dest.Gone -> GoneScreen(state.snapshot, onRestore, onDeleteForever, home)
                        Dest.Settings -> SettingsScreen(state, onCycleTheme, onSetExpiry, onSetFloatCapture, { onReplayIntro(); dest = Dest.Home }, home)
                        Dest.Quick -> QuickScreen(onStartScreenshots, onStartRecording, home)
                    }

                    // At most one sheet shows, in this order: intro, pending share, shot expiry,
                    // then Add. Example: a share arriving while Add is open replaces it on screen,
                    // and because showAdd stays true the Add sheet comes back once the share is
                    // settled.
                    val pending = state.pendingShare
                    when {
                        state.showIntro -> Sheet {
                            Title("Welcome to TEMP")
                            Text("Share a file, a link or a screenshot to TEMP and it deletes itself when its time is up.")
                            Text("Keep saves a real copy to your phone. Remove sends a file to Recently Gone for a day.")
                            Spacer(Modifier.height(8.dp))
                            // This button is the only way out, since the scrim swallows taps
                            // instead of closing the sheet.
                            SmallButton("Got it", { onFinishIntro() })
                        }
                        pending != null -> Sheet {
                            Title("Keep for how long?")
                            // Example: one uri reads 1 file shared to TEMP, three read 3 files
                            // shared to TEMP.
                            Text(if (pending.uris.size == 1) "1 file shared to TEMP" else "${pending.uris.size} files shared to TEMP", color = palette.muted)
                            // null highlights no chip, so nothing looks preselected; the picked
                            // milliseconds go to onConfirmShare.
                            ExpiryChoices(null) { onConfirmShare(it) }
                            SmallButton("Not now", { onCancelShare() })
                        }
                        state.shotId != null -> Sheet {
                            Title("How long should this shot stay?")
                            ExpiryChoices(null) { onApplyShotExpiry(it) }
                            SmallButton("Leave as is", { onDismissShotExpiry() })
                        }
                        // Picking closes the sheet before launching the system picker, which
                        // accepts any type.
                        showAdd -> AddSheet(
                            onLink = { onImportUrl(it); showAdd = false },
                            onPick = { showAdd = false; picker.launch(arrayOf("*/*")) },
                            onClose = { showAdd = false },
                        )
                    }

                    // Drawn after the screens and sheets so the spinner stays visible above them.
                    if (state.busy) {
                        CircularProgressIndicator(
                            Modifier.align(Alignment.TopEnd).padding(12.dp).size(20.dp),
                            color = palette.accent, strokeWidth = 2.dp,
                        )
                    }
                    // The message bar shows for as long as state.message is non-null and sits on
                    // top of everything, sheets included.
                    state.message?.let { text ->
                        Text(
                            text,
                            Modifier.align(Alignment.BottomCenter).padding(16.dp).clip(RoundedCornerShape(14.dp))
                                .background(palette.ink).padding(horizontal = 16.dp, vertical = 12.dp),
                            color = palette.bg,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps the strings carried by Effect.Go; any other string returns null and the effect is ignored.
 */
private fun destOf(where: String): Dest? = when (where) {
    "home" -> Dest.Home
    "session" -> Dest.Session
    "review" -> Dest.Review
    "gone" -> Dest.Gone
    "settings" -> Dest.Settings
    "quick" -> Dest.Quick
    else -> null
}

// The audio cycle on the capture hub: none → mic → device → both → none.
private fun nextAudio(wire: String): String = CaptureAudio.wire(
    when (CaptureAudio.parse(wire)) {
        RecordAudio.NONE -> RecordAudio.MIC
        RecordAudio.MIC -> RecordAudio.DEVICE
        RecordAudio.DEVICE -> RecordAudio.BOTH
        RecordAudio.BOTH -> RecordAudio.NONE
    },
)

/**
 * Decided only by the MIME prefix: image/png and video/mp4 count, application/pdf does not.
 */
private fun isMedia(f: TempFile) = f.mime.startsWith("image/") || f.mime.startsWith("video/")

/** Home: the files lane as a list, or the pictures & videos lane as a grid with its preview. */
@Composable
fun screenBody(
    snapshot: VaultSnapshot,
    transfers: List<*>,
    onSettings: () -> Any?,
    onAdd: () -> Any?,
    onCapture: () -> Any?,
    onOpen: (Any?) -> Any?,
    onShare: (Any?) -> Any?,
    onKeep: (Any?) -> Any?,
    onRemove: (Any?) -> Any?,
    onCancelTransfer: (Any?) -> Any?,
    onRetryTransfer: (Any?) -> Any?,
    onDismissTransfer: (Any?) -> Any?,
    onGone: () -> Any?,
    capture: CaptureLive,
    onEndCapture: () -> Any?,
    onStopRecording: () -> Any?,
    slot0: Int,
    slot1: Int,
) {
    val palette = LocalPalette.current
    // The lane is a plain string so it can be handed down as MutableState and switched by the
    // header chips.
    val lane = remember { mutableStateOf(LANE_FILES) }
    // Id of the media file open in MediaPreview, or null when none is open.
    val previewId = remember { mutableStateOf<String?>(null) }
    // Files that are neither ACTIVE nor GONE appear in neither list.
    val active = snapshot.files.filter { it.status == FileStatus.ACTIVE }
    val gone = snapshot.files.filter { it.status == FileStatus.GONE }
    // Media is drawn from active files only, so gone pictures never appear as tiles.
    val media = active.filter(::isMedia)
    Box(Modifier.fillMaxSize()) {
        // Switching lanes swaps the whole lazy container, so neither lane carries the other's
        // scroll position.
        if (lane.value == LANE_FILES) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 20.dp)) {
                ListContentLambda(
                    active, gone, transfers, onSettings, onAdd, onCapture, capture, onEndCapture, onStopRecording,
                    media, palette, lane, onOpen, onShare, onKeep, onRemove, onCancelTransfer, onRetryTransfer,
                    onDismissTransfer, snapshot, onGone,
                )(this)
            }
        } else {
            // Three fixed columns; the header, empty note, gone link and stats span all three
            // through the full span in gridContentBody.
            LazyVerticalGrid(
                GridCells.Fixed(3),
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                GridContentLambda(
                    media, gone, onSettings, onAdd, onCapture, capture, onEndCapture, onStopRecording, lane, previewId,
                    snapshot, onGone,
                )(this)
            }
        }
        // The preview is looked up in the current media list, so if the file expires or is removed
        // while open, shown becomes null and the preview closes.
        val shown = previewId.value?.let { id -> media.firstOrNull { it.id == id } }
        if (shown != null) MediaPreview(shown) { previewId.value = null }
    }
}

/** The Files lane: intro header, transfer rail, files, gone link, stats. */
@Suppress("UNCHECKED_CAST")
fun listContentBody(
    files: List<*>,
    gone: List<*>,
    transfers: List<*>,
    onSettings: () -> Any?,
    onAdd: () -> Any?,
    onCapture: () -> Any?,
    capture: CaptureLive,
    onEndCapture: () -> Any?,
    onStopRecording: () -> Any?,
    media: List<*>,
    palette: TempPalette,
    lane: MutableState<*>,
    onOpen: (Any?) -> Any?,
    onShare: (Any?) -> Any?,
    onKeep: (Any?) -> Any?,
    onRemove: (Any?) -> Any?,
    onCancelTransfer: (Any?) -> Any?,
    onRetryTransfer: (Any?) -> Any?,
    onDismissTransfer: (Any?) -> Any?,
    snapshot: VaultSnapshot,
    onGone: () -> Any?,
    scope: LazyListScope,
) {
    // The lists arrive untyped; filterIsInstance keeps only the expected type, so a list of
    // anything else yields an empty section rather than a crash.
    val active = files.filterIsInstance<TempFile>()
    val jobs = transfers.filterIsInstance<TransferJob>()
    // A fixed key keeps the header item stable as rows below it come and go.
    scope.item(key = "intro") {
        YourFilesHeaderItem(
            { onSettings() }, { onAdd() }, { onCapture() }, capture, { onEndCapture() }, { onStopRecording() },
            media.filterIsInstance<TempFile>(), palette, lane as MutableState<String>,
        )(this)
    }
    // Keys carry a job: or file: prefix so a transfer id and a file id can never clash, since
    // every key in one LazyColumn must be unique.
    if (jobs.isNotEmpty()) {
        scope.items(
            jobs.size,
            key = TransferItemKey({ "job:" + (it as TransferJob).id }, jobs),
            contentType = TransferContentType(TransferContentTypeDefault, jobs),
            itemContent = TransferItemContent(
                jobs,
                { onCancelTransfer(it.id) },
                // A retry is a fresh import of the same link.
                { job -> job.url?.let { onRetryTransfer(it) } },
                { onDismissTransfer(it.id) },
            ),
        )
    }
    // With no active files the empty card replaces both the file rows and the use-in-another-app
    // note.
    if (active.isEmpty()) {
        scope.item(content = emptyHomeItem)
    } else {
        scope.items(
            active.size,
            key = FileItemKey({ "file:" + (it as TempFile).id }, active),
            contentType = FileContentType({ "file" }, active),
            itemContent = FileItemContent(active, { onOpen(it.id) }, { onShare(it.id) }, { onKeep(it.id) }, { onRemove(it.id) }),
        )
        scope.item(content = UseInAnotherAppItem(palette))
    }
    // The gone link and stats are added whatever the file count.
    scope.item(content = GoneLinkListItem(gone.filterIsInstance<TempFile>()) { onGone() })
    scope.item(content = StatsListItem(snapshot))
    scope.item(content = listEndSpacer)
}

/** The Pictures & videos lane: intro header, tiles, gone link, stats. */
@Suppress("UNCHECKED_CAST")
fun gridContentBody(
    media: List<*>,
    gone: List<*>,
    onSettings: () -> Any?,
    onAdd: () -> Any?,
    onCapture: () -> Any?,
    capture: CaptureLive,
    onEndCapture: () -> Any?,
    onStopRecording: () -> Any?,
    lane: MutableState<*>,
    previewId: MutableState<*>,
    snapshot: VaultSnapshot,
    onGone: () -> Any?,
    scope: LazyGridScope,
) {
    val tiles = media.filterIsInstance<TempFile>()
    // maxLineSpan is the column count, 3 here, so items given this span fill a whole row.
    val full: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    scope.item(key = "intro", span = full) {
        HomeIntroItem(
            { onSettings() }, { onAdd() }, { onCapture() }, capture, { onEndCapture() }, { onStopRecording() },
            tiles, lane as MutableState<String>,
        )(this)
    }
    if (tiles.isEmpty()) {
        scope.item(span = full, content = emptyMediaItem)
    } else {
        // Each tile takes one column; keys use a tile: prefix to stay distinct from the other
        // items.
        scope.items(
            tiles.size,
            key = GridItemKey({ "tile:" + (it as TempFile).id }, tiles),
            span = GridSpan({ GridItemSpan(1) }, tiles),
            contentType = GridContentType(GridKeyDefault, tiles),
            itemContent = GridItemContent(tiles, previewId as MutableState<String?>),
        )
    }
    val goneFiles = gone.filterIsInstance<TempFile>()
    scope.item(span = full) { GoneLinkItem(goneFiles, { onGone() })(this) }
    scope.item(span = full) { StatsItem(snapshot)(this) }
    scope.item(span = full, content = gridEndSpacer)
}

/** The capture hub: expiry and audio choice, then screenshots or a recording. */
@Composable
fun reviewBody(
    capture: CaptureLive,
    expiryChosen: Boolean,
    audioChosen: Boolean,
    expiryMs: Long,
    audioWire: String,
    onBack: () -> Any?,
    onScreenshots: () -> Any?,
    onRecord: () -> Any?,
    onCycleAudio: () -> Any?,
    onExpiry: (Any?) -> Any?,
    onEndCapture: () -> Any?,
    onStopRecording: () -> Any?,
    slot0: Int,
    slot1: Int,
) {
    val palette = LocalPalette.current
    ScreenColumn("Capture", { onBack() }) {
        // The status row with its End or Stop button appears only while a capture is running.
        if (capture.mode != CaptureMode.NONE) CaptureStatus(capture, { onEndCapture() }, { onStopRecording() })
        Text("Keep captures for", fontWeight = FontWeight.SemiBold)
        // Highlights the stored expiry; if expiryMs equals none of the choices, no chip is
        // selected.
        ExpiryChoices(expiryMs) { onExpiry(it) }
        if (!expiryChosen) Text("Not chosen yet: your default applies.", color = palette.muted, fontSize = 13.sp)
        Text("Sound for recordings", fontWeight = FontWeight.SemiBold)
        // The label names the current setting; each tap asks for the next one in the cycle.
        SmallButton("Audio: ${audioLabel(audioWire)}", { onCycleAudio() })
        if (!audioChosen) Text("Not chosen yet: recordings are silent.", color = palette.muted, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SmallButton("Take screenshots", { onScreenshots() })
            SmallButton("Record screen", { onRecord() })
        }
    }
}

/**
 * Exhaustive over RecordAudio, so a new value there needs a label here.
 */
private fun audioLabel(wire: String) = when (CaptureAudio.parse(wire)) {
    RecordAudio.NONE -> "None"
    RecordAudio.MIC -> "Microphone"
    RecordAudio.DEVICE -> "Device sound"
    RecordAudio.BOTH -> "Device and microphone"
}

/** Starts the preview video once its surface exists; the player is released when it leaves. */
@Suppress("UNCHECKED_CAST")
fun disposableEffectBody(
    player: MediaPlayer,
    videoWidth: MutableIntState,
    ready: MutableState<*>,
    error: MutableState<*>,
    videoHeight: MutableIntState,
    playing: MutableState<*>,
    path: String,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // The states arrive untyped and are cast back to the types VideoPreview created them with.
    val readyState = ready as MutableState<Boolean>
    val errorState = error as MutableState<String?>
    val playingState = playing as MutableState<Boolean>
    // VideoSurfaceCallback prepares once the surface is created, so only the source is set here.
    runCatching { player.setDataSource(path) }.onFailure { errorState.value = "Can't play this video" }
    // The real frame size feeds the aspect ratio VideoPreview uses, replacing its 16:9 default
    // once known.
    player.setOnVideoSizeChangedListener { _, w, h ->
        videoWidth.intValue = w
        videoHeight.intValue = h
    }
    // Playback starts by itself as soon as preparation finishes, and ready makes the Play and
    // Pause button appear.
    player.setOnPreparedListener {
        readyState.value = true
        it.start()
        playingState.value = true
    }
    // At the end the button flips back to Play.
    player.setOnCompletionListener { playingState.value = false }
    // Returning true marks the error as handled, so MediaPlayer does not also call the completion
    // listener.
    player.setOnErrorListener { _, _, _ ->
        errorState.value = "Can't play this video"
        true
    }
    return PlayerDisposer(scope, player)
}

@Composable
fun HomeIntro(
    onSettings: () -> Unit,
    onAdd: () -> Unit,
    onCapture: () -> Unit,
    captureLive: CaptureLive,
    onEndCapture: () -> Unit,
    onStopRecording: () -> Unit,
    lane: String,
    cardCount: Int,
    onLane: (String) -> Unit,
) {
    // Header of both lanes: the title row, Add and Capture, the live capture status while one
    // runs, and the lane chips.
    val palette = LocalPalette.current
    Column(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("TEMP", Modifier.weight(1f), fontFamily = Fraunces, fontWeight = FontWeight.Bold, fontSize = 34.sp, color = palette.ink)
            SmallButton("Settings", onSettings)
        }
        Text("Files here delete themselves. Keep what matters.", color = palette.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SmallButton("Add", onAdd, true)
            SmallButton("Capture", onCapture)
        }
        if (captureLive.mode != CaptureMode.NONE) CaptureStatus(captureLive, onEndCapture, onStopRecording)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Choice(LANE_FILES, lane == LANE_FILES) { onLane(LANE_FILES) }
            Choice(LANE_MEDIA, lane == LANE_MEDIA) { onLane(LANE_MEDIA) }
            // The count appears only when positive, so an empty lane shows no zero.
            if (cardCount > 0) Text("$cardCount", color = palette.muted, fontSize = 13.sp)
        }
    }
}

/** A live capture's status with its End (screenshots) or Stop (recording) button. */
@Composable
private fun CaptureStatus(live: CaptureLive, onEndCapture: () -> Unit, onStopRecording: () -> Unit) {
    val palette = LocalPalette.current
    // now is stamped at composition and then once a second only while recording; the effect
    // restarts for a new mode or start time, and for screenshots the loop does not run.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(live.mode, live.startedAt) {
        while (live.mode == CaptureMode.RECORDING) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(palette.soft).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val status = if (live.mode == CaptureMode.RECORDING) {
            // Elapsed time is now minus startedAt; started at 10,000 ms with now at 75,000 ms it
            // passes 65,000.
            CaptureClock.recordingStatus(now - live.startedAt)
        } else {
            "Screenshots · " + CaptureClock.shotStatus(live.session.shots)
        }
        Text(status, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        if (live.mode == CaptureMode.RECORDING) SmallButton("Stop", onStopRecording, true) else SmallButton("End", onEndCapture, true)
    }
}

@Composable
fun FileCard(
    file: TempFile,
    onOpen: (TempFile) -> Unit,
    onShare: (TempFile) -> Unit,
    onKeep: (TempFile) -> Unit,
    onRemove: (TempFile) -> Unit,
) {
    val palette = LocalPalette.current
    // With no thumbnail the image and its spacer are both skipped, so the text starts at the left
    // edge.
    val thumb = rememberThumb(file)
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(16.dp)).background(palette.surface)
            .border(1.dp, palette.line, RoundedCornerShape(16.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (thumb != null) {
                Image(thumb, null, Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
                Spacer(Modifier.width(12.dp))
            }
            // The expiry text uses the time at composition and is not ticked, so it changes only
            // when the card recomposes.
            FileBody(file, display = expiryLabel(file.expiresAt, file.held, System.currentTimeMillis()))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            SmallButton("Open", { onOpen(file) })
            SmallButton("Share", { onShare(file) })
            SmallButton("Keep", { onKeep(file) })
            SmallButton("Remove", { onRemove(file) }, true)
        }
    }
}

/** Name, kind · size · origin, and one status line. */
@Composable
fun FileBody(f: TempFile, display: String? = null) {
    val palette = LocalPalette.current
    Column {
        Text(f.name, color = palette.ink, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Kept files get a Kept suffix on the info line.
        val kept = if (f.kept) " · Kept" else ""
        Text("${typeLabel(f.mime, f.name)} · ${formatBytes(f.size)} · ${originLabel(f.origin)}$kept", color = palette.muted, fontSize = 13.sp)
        // display is optional: FileCard passes the expiry, SessionScreen the keep or gone outcome.
        if (display != null) Text(display, color = palette.muted, fontSize = 13.sp)
    }
}

@Composable
fun GalleryTile(file: TempFile, onClick: () -> Unit) {
    val palette = LocalPalette.current
    val thumb = rememberThumb(file)
    Box(
        Modifier.aspectRatio(1f).clip(RoundedCornerShape(12.dp)).background(palette.soft)
            .clickable(role = Role.Button, onClick = onClick),
    ) {
        // Without a thumbnail the tile shows only its soft background and the name strip.
        if (thumb != null) Image(thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Videos get a play sign before the name.
        val video = if (file.mime.startsWith("video/")) "▶ " else ""
        Text(
            video + file.name,
            Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 6.dp, vertical = 3.dp),
            color = Color.White, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The file's thumbnail, looked up again after each thumbnail write, so one written after the card was drawn shows. */
@Composable
private fun rememberThumb(file: TempFile): ImageBitmap? {
    val context = LocalContext.current
    // thumbsWritten changes after each thumbnail write; keying remember on it reloads the bitmap,
    // and any load failure gives null.
    val written by (context.applicationContext as TempApplication).repository.thumbsWritten.collectAsState()
    return remember(file.id, written) { runCatching { loadThumbBitmap(context, file) }.getOrNull() }
}

@Composable
fun GoneLink(count: Int, onGone: () -> Unit) {
    val palette = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(RoundedCornerShape(14.dp))
            .border(1.dp, palette.line, RoundedCornerShape(14.dp)).clickable(role = Role.Button, onClick = onGone)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Recently Gone", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        // Zero shows Nothing to recover instead of a count.
        Text(if (count > 0) recoverableLabel(count) else "Nothing to recover", color = palette.muted, fontSize = 13.sp)
    }
}

@Composable
fun StatsBlock(stats: TempStats) {
    val palette = LocalPalette.current
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(RoundedCornerShape(16.dp)).background(palette.soft).padding(16.dp)) {
        Text(formatCleared(stats.notKeptBytes), fontFamily = Fraunces, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, color = palette.ink)
        Text(
            "${fileCountLabel(stats.temped)} so far · ${stats.kept} kept · ${stats.expired} expired",
            color = palette.muted, fontSize = 13.sp,
        )
    }
}

@Composable
fun TransferCard(
    job: TransferJob,
    onCancel: (TransferJob) -> Unit,
    onRetry: (TransferJob) -> Unit,
    onDismiss: (TransferJob) -> Unit,
) {
    val palette = LocalPalette.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(16.dp)).background(palette.soft).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(job.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        when (job.state) {
            TransferState.STARTING, TransferState.RUNNING -> {
                // Elapsed time is now minus startedAt; when etaMillis gives null the line shows
                // progress only.
                val eta = etaMillis(job.done, job.total, System.currentTimeMillis() - job.startedAt)
                Text(progressLine(job.done, job.total) + (eta?.let { " · " + etaLabel(it) } ?: ""), color = palette.muted, fontSize = 13.sp)
                // The bar needs a known size, and -1 means unknown, as in TransferJob's default.
                // Example: 250 of 1000 bytes fills a quarter, and coerceIn holds an overshoot at
                // full.
                if (job.total > 0) {
                    LinearProgressIndicator(
                        { (job.done.toFloat() / job.total).coerceIn(0f, 1f) },
                        Modifier.fillMaxWidth(), color = palette.accent, trackColor = palette.line,
                    )
                }
                SmallButton("Cancel", { onCancel(job) })
            }
            TransferState.FAILED -> {
                Text(transferFailureLabel(job.message), color = palette.accent, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only link jobs offer Retry, since a retry re-imports the url; uri jobs can
                    // only be dismissed.
                    if (job.url != null) SmallButton("Retry", { onRetry(job) })
                    SmallButton("Dismiss", { onDismiss(job) })
                }
            }
            else -> SmallButton("Dismiss", { onDismiss(job) })
        }
    }
}

@Composable
fun SmallButton(text: String, onClick: () -> Unit, danger: Boolean = false) {
    val palette = LocalPalette.current
    // danger swaps to an accent fill with onAccent text. Modifier order matters: clip before
    // background and clickable keeps the fill and ripple inside the pill, and padding after
    // clickable makes the whole pill tappable.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(if (danger) palette.accent else palette.soft)
            .border(1.dp, if (danger) palette.accent else palette.line, RoundedCornerShape(50))
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp),
        color = if (danger) palette.onAccent else palette.ink,
        fontFamily = Outfit, fontWeight = FontWeight.Medium, fontSize = 14.sp, maxLines = 1,
    )
}

@Composable
fun EmptyCard(text: String) {
    val palette = LocalPalette.current
    Text(
        text,
        Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(RoundedCornerShape(16.dp))
            .border(1.dp, palette.line, RoundedCornerShape(16.dp)).padding(16.dp),
        color = palette.muted, fontFamily = Outfit, fontSize = 14.sp,
    )
}

@Composable
fun EmptyHome() {
    EmptyCard("Nothing in TEMP yet. Share a file or link to TEMP, tap Add, or capture your screen.")
}

/** A selectable chip: the chosen one is filled with the accent. */
@Composable
private fun Choice(text: String, selected: Boolean, onClick: () -> Unit) = SmallButton(text, onClick, selected)

@Composable
private fun ExpiryChoices(selected: Long?, onPick: (Long) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(3) splits the six choices into two rows: 1, 6 and 24 hours, then 72 hours, 168
        // hours and Manual.
        for (row in EXPIRY_CHOICES.chunked(3)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is selected when its milliseconds equal selected exactly; 0 is Manual.
                for (ms in row) Choice(expiryChoiceLabel(ms), ms == selected) { onPick(ms) }
            }
        }
    }
}

@Composable
private fun Title(text: String) =
    Text(text, fontFamily = Fraunces, fontWeight = FontWeight.SemiBold, fontSize = 24.sp, color = LocalPalette.current.ink)

/** A full screen with a Back button, a title and a scrolling column. */
@Composable
private fun ScreenColumn(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding so the padding scrolls with the content instead of
    // staying fixed.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SmallButton("Back", onBack)
        Title(title)
        content()
    }
}

/** A bottom sheet over a scrim that swallows taps meant for the screen below. */
@Composable
private fun Sheet(content: @Composable ColumnScope.() -> Unit) {
    val palette = LocalPalette.current
    // The empty tap detector consumes taps on the scrim, so they neither reach the screen below
    // nor close the sheet.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(palette.surface)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

@Composable
private fun AddSheet(onLink: (String) -> Unit, onPick: () -> Unit, onClose: () -> Unit) {
    val palette = LocalPalette.current
    // The typed link lives with the sheet and is lost when the sheet closes.
    val link = remember { mutableStateOf("") }
    Sheet {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Title("Add to TEMP") }
            SmallButton("Close", onClose)
        }
        Text("Paste a link to a file", color = palette.muted)
        BasicTextField(
            link.value,
            { link.value = it },
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.soft).padding(12.dp),
            textStyle = TextStyle(color = palette.ink, fontSize = 16.sp, fontFamily = Outfit),
            singleLine = true,
            decorationBox = { inner -> AddSheetHintContent(palette, link)(inner) },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank field does nothing; otherwise the trimmed link is sent and the caller closes
            // the sheet.
            SmallButton("TEMP this link", { if (link.value.isNotBlank()) onLink(link.value.trim()) }, true)
            SmallButton("Choose from phone", onPick)
        }
    }
}

/** Home's foot: start a named session, or go to the one running. */
@Composable
private fun SessionBar(snapshot: VaultSnapshot, onStartSession: (Any?) -> Any?, onOpenSession: () -> Unit) {
    val palette = LocalPalette.current
    // With a session running the bar links to it; otherwise it offers a name field and a start
    // button.
    val session = Vault.activeSession(snapshot)
    var name by remember { mutableStateOf("") }
    Row(
        Modifier.fillMaxWidth().background(palette.surface).padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (session != null) {
            Text("Session: ${session.name}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1)
            SmallButton("Open session", onOpenSession)
        } else {
            BasicTextField(
                name,
                { name = it },
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(palette.soft).padding(10.dp),
                textStyle = TextStyle(color = palette.ink, fontSize = 15.sp, fontFamily = Outfit),
                singleLine = true,
                decorationBox = { inner ->
                    Box {
                        if (name.isEmpty()) Text("Session name", color = palette.muted)
                        inner()
                    }
                },
            )
            // The trimmed name is sent and the field cleared in the same tap.
            SmallButton("Start a session", { onStartSession(name.trim()); name = "" })
        }
    }
}

@Composable
private fun SessionScreen(snapshot: VaultSnapshot, onEndSession: (Any?) -> Any?, onBack: () -> Unit) {
    val palette = LocalPalette.current
    val session = Vault.activeSession(snapshot)
    // Only active files tagged with the running session's id are listed; with no session the list
    // is empty.
    val files = snapshot.files.filter { it.status == FileStatus.ACTIVE && session != null && it.sessionId == session.id }
    // The keep set restarts empty whenever the session id changes, so ticks never carry over to
    // another session.
    var keep by remember(session?.id) { mutableStateOf(setOf<String>()) }
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SmallButton("Back", onBack)
        Title(session?.name ?: "No session")
        if (session == null) {
            Text("No session is running. Start one from Home.", color = palette.muted)
            // Returning from the Column lambda ends it early, so no list or End button is drawn
            // without a session.
            return@Column
        }
        Text("${fileCountLabel(files.size)} in this session. Tick what to keep; the rest goes to Recently Gone.", color = palette.muted)
        LazyColumn(Modifier.weight(1f)) {
            items(files, key = { it.id }) { f ->
                val checked = f.id in keep
                Row(
                    Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox) { keep = if (it) keep + f.id else keep - f.id }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked, null)
                    FileBody(f, display = if (checked) "Keep a copy" else "Goes to Recently Gone")
                }
            }
        }
        // Passes the set of ticked file ids; files not in it are the ones the prompt says go to
        // Recently Gone.
        SmallButton("End session", { onEndSession(keep) }, true)
    }
}

@Composable
private fun GoneScreen(snapshot: VaultSnapshot, onRestore: (Any?) -> Any?, onDelete: (Any?) -> Any?, onBack: () -> Unit) {
    val palette = LocalPalette.current
    // Most recently gone first; a file with no goneAt sorts as 0, after all others.
    val gone = snapshot.files.filter { it.status == FileStatus.GONE }.sortedByDescending { it.goneAt ?: 0L }
    // One timestamp for every row, so all rows are labelled against the same moment.
    val now = System.currentTimeMillis()
    Column(Modifier.fillMaxSize().padding(top = 20.dp)) {
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SmallButton("Back", onBack)
            Title("Recently Gone")
            Text(if (gone.isEmpty()) "Nothing in Recently Gone." else recoverableLabel(gone.size), color = palette.muted)
        }
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by file id so each keeps its identity as others are restored or
            // deleted.
            items(gone.size, key = { gone[it].id }) { i ->
                GoneScreenItemContent(gone, now, { onRestore(it.id) }, { onDelete(it.id) })(this, i)
            }
        }
    }
}

@Composable
private fun SettingsScreen(
    state: UiState,
    onCycleTheme: () -> Any?,
    onSetExpiry: (Any?) -> Any?,
    onSetFloatCapture: (Any?) -> Any?,
    onReplayIntro: () -> Unit,
    onBack: () -> Unit,
) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    ScreenColumn("Settings", onBack) {
        Text("Theme", fontWeight = FontWeight.SemiBold)
        // Example: SYSTEM becomes System.
        val mode = state.theme.name.lowercase().replaceFirstChar { it.uppercase() }
        SmallButton("Theme: $mode", { onCycleTheme() })
        Text("New files expire after", fontWeight = FontWeight.SemiBold)
        ExpiryChoices(state.defaultExpiryMs) { onSetExpiry(it) }
        // The row carries the toggle and the Switch has no handler, so a tap anywhere on the row
        // sends the new value.
        Row(
            Modifier.fillMaxWidth().toggleable(state.floatCapture, role = Role.Switch) { onSetFloatCapture(it) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Floating capture button", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Switch(state.floatCapture, null)
        }
        // The permission link shows only while drawing over other apps is not allowed.
        if (!state.canDrawOverlays) {
            Text("The floating button needs permission to draw over other apps.", color = palette.muted, fontSize = 13.sp)
            SmallButton("Allow drawing over apps", { openOverlaySettings(context) })
        }
        SmallButton("Replay intro", onReplayIntro)
    }
}

private fun openOverlaySettings(context: Context) {
    runCatching {
        // The package uri opens this app's own entry; if no screen handles the intent, runCatching
        // drops the error.
        context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")))
    }
}

@Composable
private fun QuickScreen(onStartScreenshots: () -> Any?, onStartRecording: () -> Any?, onBack: () -> Unit) {
    ScreenColumn("Quick capture", onBack) {
        Text("What do you want to capture?", color = LocalPalette.current.muted)
        // After starting, onBack returns to Home.
        SmallButton("Take screenshots", { onStartScreenshots(); onBack() }, true)
        SmallButton("Record screen", { onStartRecording(); onBack() }, true)
    }
}

/** The chosen picture or video over the grid. */
@Composable
private fun MediaPreview(file: TempFile, onClose: () -> Unit) {
    val context = LocalContext.current
    // The blob is looked up once per file id; a failing lookup gives null, which means no video
    // and a thumbnail-only picture.
    val blob = remember(file.id) { runCatching { (context.applicationContext as TempApplication).repository.blob(file.id) }.getOrNull() }
    // Composed after the screen-level handlers, so while the preview is open Back closes it first.
    BackHandler(onBack = onClose)
    // The black backdrop eats taps so the grid below does not react.
    Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { detectTapGestures { } }) {
        Column(
            Modifier.align(Alignment.Center).fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A video plays only when its blob was found; otherwise it falls through to the
            // picture path and shows its thumbnail or the no-preview text.
            if (file.mime.startsWith("video/") && blob != null) {
                VideoPreview(blob.path)
            } else {
                // Decoded once per file id and kept while the preview stays open.
                val picture = remember(file.id) { decodePicture(context, file, blob?.path) }
                if (picture != null) {
                    Image(picture, file.name, Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
                } else {
                    Text("No preview for this file", color = Color.White)
                }
            }
            Text(file.name, color = Color.White, fontSize = 14.sp)
        }
        Box(Modifier.align(Alignment.TopEnd).padding(12.dp)) { SmallButton("Close", onClose) }
    }
}

// The blob decoded at most about 2048 px a side, else the stored thumbnail.
private fun decodePicture(context: Context, file: TempFile, path: String?): ImageBitmap? {
    val full = path?.let {
        runCatching {
            // The first pass reads only the image size, without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(it, bounds)
            var sample = 1
            // The sample doubles until both sides fit 2048. Example: 5000 by 3000 goes to 2,
            // giving 2500 by 1500, still too wide, then to 4, giving about 1250 by 750.
            while (bounds.outWidth / sample > 2048 || bounds.outHeight / sample > 2048) sample *= 2
            BitmapFactory.decodeFile(it, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
        }.getOrNull()
    }
    // No path, a failed decode or a null bitmap all fall back to the stored thumbnail.
    return full ?: runCatching { loadThumbBitmap(context, file) }.getOrNull()
}

@Composable
private fun VideoPreview(path: String) {
    // The player and its states are keyed on path, so a different video gets a fresh player and
    // fresh state.
    val player = remember(path) { MediaPlayer() }
    val width = remember(path) { mutableIntStateOf(0) }
    val height = remember(path) { mutableIntStateOf(0) }
    val ready = remember(path) { mutableStateOf(false) }
    val error = remember(path) { mutableStateOf<String?>(null) }
    val playing = remember(path) { mutableStateOf(false) }
    // Keyed on the player, so setup and disposal run once per player.
    DisposableEffect(player) {
        DisposableEffectLambda(player, width, ready, error, height, playing, path)(this)
    }
    // Until the video reports its size the box uses 16:9; a 1080 by 1920 portrait video then gives
    // 0.5625.
    val ratio = if (width.intValue > 0 && height.intValue > 0) width.intValue.toFloat() / height.intValue else 16f / 9f
    // factory runs once per view, so the surface callback is attached a single time.
    AndroidView(
        factory = { SurfaceView(it).apply { holder.addCallback(VideoSurfaceCallback(player, ready, error)) } },
        modifier = Modifier.fillMaxWidth().aspectRatio(ratio),
    )
    error.value?.let { Text(it, color = Color.White) }
    // Play and Pause appear only after preparation, when start and pause apply.
    if (ready.value) {
        SmallButton(if (playing.value) "Pause" else "Play", {
            // Errors from the player are swallowed, and the label then follows the flipped playing
            // flag.
            runCatching { if (playing.value) player.pause() else player.start() }
            playing.value = !playing.value
        })
    }
}
