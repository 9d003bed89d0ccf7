package app.temp.prototype.capture

/** What the capture service is doing now. */
enum class CaptureMode { NONE, SCREENSHOTS, RECORDING }
