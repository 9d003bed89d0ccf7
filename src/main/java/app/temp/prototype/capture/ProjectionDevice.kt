package app.temp.prototype.capture

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.WindowManager
import app.temp.core.CaptureAudio
import app.temp.core.RecordAudio
import app.temp.core.TrackClock
import java.io.File

/**
 * The real device: the screen mirrored by MediaProjection into an ImageReader for shots, or into
 * an H.264 encoder muxed with AAC from the mic and/or the device's playback for recordings.
 */
internal class ProjectionDevice(private val service: Service, resultCode: Int, data: Intent) : CaptureDevice {
    private val handler = Handler(Looper.getMainLooper())
    private val projection: MediaProjection =
        service.getSystemService(MediaProjectionManager::class.java).getMediaProjection(resultCode, data)
            ?: error("Screen capture was not allowed")
    private val metrics = service.resources.displayMetrics
    private val dpi = metrics.densityDpi
    // The whole screen, system bars included, where the API can say so.
    private val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        service.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
    } else {
        Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
    }
    override val width = bounds.width()
    override val height = bounds.height()
    private var display: VirtualDisplay? = null
    private var recording: Recording? = null

    init {
        // API 34 refuses a virtual display until a callback is registered; the user stopping the
        // projection from the system ends the capture.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = ShotService.stop(service)
        }, handler)
    }

    override fun frame(onFrame: (CaptureDevice.Frame?) -> Unit) {
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        var done = false
        val finish = { frame: CaptureDevice.Frame? ->
            if (!done) {
                done = true
                display?.surface = null
                reader.close()
                onFrame(frame)
            }
        }
        reader.setOnImageAvailableListener({
            val image = runCatching { it.acquireLatestImage() }.getOrNull()
            if (image != null) finish(CaptureDevice.Frame(image.use(::bitmap), SystemClock.uptimeMillis()))
        }, handler)
        handler.postDelayed({ finish(null) }, 1_000)
        // A fresh surface makes the display draw a new frame even while the screen stands still;
        // API 34 allows one virtual display per projection, so it is made once and then re-aimed.
        val current = display
        if (current != null) {
            current.surface = reader.surface
        } else {
            display = projection.createVirtualDisplay(
                "temp-shot", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.surface, null, handler,
            )
        }
    }

    override fun record(file: File, width: Int, height: Int, audio: RecordAudio, onPcm: (ByteArray, Int) -> Unit): Boolean {
        val next = runCatching { Recording(file, width, height, audio, onPcm) }.getOrNull() ?: return false
        display = projection.createVirtualDisplay(
            "temp-record", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            next.surface, null, handler,
        )
        recording = next.also { it.start() }
        return true
    }

    override fun stopRecording(): Boolean {
        val current = recording ?: return false
        recording = null
        current.running = false
        current.join(5_000)
        return current.clean
    }

    override fun close() {
        stopRecording()
        display?.release()
        display = null
        runCatching { projection.stop() }
    }

    private fun bitmap(image: Image): Bitmap {
        val plane = image.planes[0]
        // Rows may be padded: the buffer is copied at its row width, then cropped.
        val full = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
        full.copyPixelsFromBuffer(plane.buffer)
        if (full.width == image.width) return full
        return Bitmap.createBitmap(full, 0, 0, image.width, image.height).also { full.recycle() }
    }

    /** One thread that feeds the audio encoder and moves both encoders' output into the muxer. */
    private inner class Recording(
        file: File,
        width: Int,
        height: Int,
        audio: RecordAudio,
        private val onPcm: (ByteArray, Int) -> Unit,
    ) : Thread("temp-record") {
        private val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        private val video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, 6_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        }
        val surface: Surface = video.createInputSurface()
        private val mic = if (CaptureAudio.needsMic(audio)) source(playback = false) else null
        private val played = if (CaptureAudio.needsDevice(audio)) source(playback = true) else null
        private val sound = if (mic == null && played == null) null else MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, PCM_BYTES)
            }
            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        }
        private val pcm = ByteArray(PCM_BYTES)
        private val mix = ByteArray(PCM_BYTES)
        private val info = MediaCodec.BufferInfo()
        // One clock per track (video 0, audio 1): each starts at 0 and never runs backwards.
        private val clocks = arrayOf(TrackClock(), TrackClock())
        private val tracks = intArrayOf(-1, -1)
        private var muxing = false

        @Volatile var running = true
        @Volatile var clean = false

        init {
            video.start()
            sound?.start()
        }

        override fun run() {
            val ended = booleanArrayOf(false, sound == null)
            try {
                mic?.startRecording()
                played?.startRecording()
                while (running) {
                    sound?.let { feed(it, end = false) }
                    drain(0)
                    if (sound != null) drain(1)
                }
                video.signalEndOfInputStream()
                sound?.let { feed(it, end = true) }
                val deadline = SystemClock.uptimeMillis() + 3_000
                while (!(ended[0] && ended[1]) && SystemClock.uptimeMillis() < deadline) {
                    if (!ended[0]) ended[0] = drain(0)
                    if (!ended[1]) ended[1] = drain(1)
                }
                // stop throws when no sample was written.
                muxer.stop()
                clean = ended[0] && ended[1]
            } catch (e: Exception) {
                clean = false
            } finally {
                listOf(mic, played).forEach { runCatching { it?.stop() }; runCatching { it?.release() } }
                listOf(video, sound).forEach { runCatching { it?.stop() }; runCatching { it?.release() } }
                runCatching { muxer.release() }
                surface.release()
            }
        }

        private fun source(playback: Boolean): AudioRecord {
            val format = AudioFormat.Builder()
                .setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()
            val builder = AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(PCM_BYTES * 4)
            if (playback) {
                builder.setAudioPlaybackCaptureConfig(
                    AudioPlaybackCaptureConfiguration.Builder(projection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                        .build(),
                )
            } else {
                builder.setAudioSource(MediaRecorder.AudioSource.MIC)
            }
            return builder.build().also { check(it.state == AudioRecord.STATE_INITIALIZED) { "No audio source" } }
        }

        /** Reads one PCM block (mic, playback, or both summed) into the audio encoder. */
        private fun feed(codec: MediaCodec, end: Boolean) {
            val index = codec.dequeueInputBuffer(10_000)
            if (index < 0) return
            var length = 0
            if (!end) {
                val heard = mic?.read(pcm, 0, pcm.size)?.also { if (it > 0) onPcm(pcm, it) }
                val device = played?.read(if (mic == null) pcm else mix, 0, pcm.size)
                if (heard != null && device != null) mixIn(minOf(heard, device))
                length = (heard ?: device ?: 0).coerceAtLeast(0)
            }
            codec.getInputBuffer(index)?.apply { clear(); put(pcm, 0, length) }
            val flags = if (end) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
            codec.queueInputBuffer(index, 0, length, System.nanoTime() / 1_000, flags)
        }

        // Both sources: the two 16-bit streams are summed and clipped at full scale.
        private fun mixIn(length: Int) {
            var i = 0
            while (i + 1 < length) {
                val a = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
                val b = (mix[i].toInt() and 0xFF) or (mix[i + 1].toInt() shl 8)
                val sum = (a + b).coerceIn(-32768, 32767)
                pcm[i] = sum.toByte()
                pcm[i + 1] = (sum shr 8).toByte()
                i += 2
            }
        }

        /** Moves one encoder's output into the muxer; true once its stream has ended. */
        private fun drain(track: Int): Boolean {
            val codec = (if (track == 0) video else sound) ?: return true
            while (true) {
                // The muxer starts only when every track has its format; until then output waits in the codec.
                if (!muxing && tracks[track] >= 0) return false
                val index = codec.dequeueOutputBuffer(info, 10_000)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    tracks[track] = muxer.addTrack(codec.outputFormat)
                    if (tracks[0] >= 0 && (sound == null || tracks[1] >= 0)) {
                        muxer.start()
                        muxing = true
                    }
                } else if (index >= 0) {
                    val buffer = codec.getOutputBuffer(index)
                    if (buffer != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        info.presentationTimeUs = clocks[track].us(info.presentationTimeUs)
                        muxer.writeSampleData(tracks[track], buffer, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
                } else {
                    return false
                }
            }
        }
    }

    private companion object {
        const val RATE = 44_100
        const val PCM_BYTES = 4_096
    }
}
