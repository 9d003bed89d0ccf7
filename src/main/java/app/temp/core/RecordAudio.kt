package app.temp.core

/** What audio a capture session includes. */
enum class RecordAudio {
    /**
     * BOTH is a value of its own, not DEVICE and MIC combined.
     */
    NONE, DEVICE, MIC, BOTH
}
