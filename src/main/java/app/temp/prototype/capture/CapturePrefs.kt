package app.temp.prototype.capture

import android.content.Context
import app.temp.core.CaptureAudio
import app.temp.core.RecordAudio

/** The capture hub's remembered choices, in the "temp-ui" prefs that TempViewModel also uses. */
object CapturePrefs {
    private const val EXPIRY = "capture_expiry_ms"
    private const val AUDIO = "capture_audio"

    // TempViewModel.setFloatCapture writes this key.
    private const val FLOAT = "float_t"

    private fun prefs(context: Context) = context.getSharedPreferences("temp-ui", Context.MODE_PRIVATE)

    fun expiryMs(context: Context, default: Long): Long = prefs(context).getLong(EXPIRY, default)

    fun expiryChosen(context: Context): Boolean = prefs(context).contains(EXPIRY)

    fun audio(context: Context): RecordAudio = CaptureAudio.parse(prefs(context).getString(AUDIO, null))

    fun audioChosen(context: Context): Boolean = prefs(context).contains(AUDIO)

    fun floatOn(context: Context): Boolean = prefs(context).getBoolean(FLOAT, false)

    fun rememberExpiry(context: Context, ms: Long) = prefs(context).edit().putLong(EXPIRY, ms).apply()

    fun rememberAudio(context: Context, audio: RecordAudio) =
        prefs(context).edit().putString(AUDIO, CaptureAudio.wire(audio)).apply()
}
