package app.temp.prototype.capture

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import app.temp.core.RecordAudio
import java.io.File

/**
 * The screen and microphone behind a capture: the one boundary a test replaces with a stand-in
 * (stubs/). Everything that judges, names and imports a capture stays in ShotService.
 */
internal interface CaptureDevice {
    val width: Int
    val height: Int

    /** Hands over the next screen frame, stamped in SystemClock.uptimeMillis, or null when none came. */
    fun frame(onFrame: (Frame?) -> Unit)

    /** Starts recording the screen into [file]; each mic read is handed to [onPcm]. False when it can't. */
    fun record(file: File, width: Int, height: Int, audio: RecordAudio, onPcm: (ByteArray, Int) -> Unit): Boolean

    /** Ends the recording; true when it stopped cleanly. */
    fun stopRecording(): Boolean

    fun close()

    class Frame(val bitmap: Bitmap, val at: Long)

    companion object {
        /** Opens the device behind a screen-capture consent (resultCode, data). */
        @Volatile
        var open: (Service, Int, Intent) -> CaptureDevice = ::ProjectionDevice
    }
}
