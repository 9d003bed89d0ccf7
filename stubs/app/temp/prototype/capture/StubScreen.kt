// Stand-in for the device's screen and microphone (MediaProjection frames, the encoder's output
// file, the mic's PCM), which Robolectric does not have. Each frame() hands over the next colour
// in [colours] as a solid bitmap (Color.BLACK for a blocked screen), stamped now; record() writes
// [recording] into the file and hands [pcm] over as one mic read. Runs and tests install it with
// CaptureDevice.open = { _, _, _ -> StubScreen(...) }.
package app.temp.prototype.capture

import android.graphics.Bitmap
import android.os.SystemClock
import app.temp.core.CaptureAudio
import app.temp.core.RecordAudio
import java.io.File

internal class StubScreen(
    colours: List<Int> = emptyList(),
    private val pcm: ByteArray = ByteArray(0),
    private val recording: ByteArray = ByteArray(0),
) : CaptureDevice {
    private val colours = ArrayDeque(colours)
    override val width = 1080
    override val height = 2400

    override fun frame(onFrame: (CaptureDevice.Frame?) -> Unit) {
        // Frames stop once the colours run out and every later call gets null, where a real screen
        // keeps on delivering frames.
        val colour = colours.removeFirstOrNull() ?: return onFrame(null)
        val bitmap = Bitmap.createBitmap(width / 10, height / 10, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        onFrame(CaptureDevice.Frame(bitmap, SystemClock.uptimeMillis()))
    }

    override fun record(file: File, width: Int, height: Int, audio: RecordAudio, onPcm: (ByteArray, Int) -> Unit): Boolean {
        file.writeBytes(recording)
        if (CaptureAudio.needsMic(audio)) onPcm(pcm, pcm.size)
        return true
    }

    override fun stopRecording() = true

    override fun close() = Unit
}
