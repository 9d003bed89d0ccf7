package app.temp.core

/**
 * Maps `params.audio` to a [RecordAudio], and derives what the capture must hold consent for.
 * Asking for device audio where it isn't available declines the capture rather than silently
 * ignoring it.
 */
object CaptureAudio {

    /**
     * Null and any unlisted value fall to NONE, so a misspelled value records silently instead of
     * failing. Every value that wire() emits parses back to the same choice.
     */
    fun parse(raw: String?): RecordAudio = when (raw) {
        "device" -> RecordAudio.DEVICE
        "mic" -> RecordAudio.MIC
        "both" -> RecordAudio.BOTH
        else -> RecordAudio.NONE // "none" and anything unrecognized record no audio
    }

    /** The canonical wire name for a resolved audio choice. */
    fun wire(audio: RecordAudio): String = when (audio) {
        // NONE has a wire name too, and parse still maps "none" to NONE through its fallback
        // branch.
        RecordAudio.NONE -> "none"
        RecordAudio.DEVICE -> "device"
        RecordAudio.MIC -> "mic"
        RecordAudio.BOTH -> "both"
    }

    /** Whether a capture with this audio must hold `RECORD_AUDIO` consent (any audio at all). */
    fun needsRecordPermission(audio: RecordAudio): Boolean = audio != RecordAudio.NONE

    /** Whether a capture with this audio asks for device audio. */
    fun needsDevice(audio: RecordAudio): Boolean = audio == RecordAudio.DEVICE || audio == RecordAudio.BOTH

    /** Whether a capture with this audio asks for the microphone. */
    fun needsMic(audio: RecordAudio): Boolean = audio == RecordAudio.MIC || audio == RecordAudio.BOTH

    /** The audio a capture will actually record, or `null` to decline (device requested but unsupported). */
    fun honor(requested: RecordAudio, deviceAvailable: Boolean): RecordAudio? =
        if (needsDevice(requested) && !deviceAvailable) null else requested
}
