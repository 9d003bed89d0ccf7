package app.temp.core

/** The two capture modes. */
enum class CaptureKind { SCREENSHOT, RECORDING }
