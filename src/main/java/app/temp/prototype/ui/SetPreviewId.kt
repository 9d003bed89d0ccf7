package app.temp.prototype.ui

import androidx.compose.runtime.MutableState

import app.temp.core.TempFile

/** Sets the previewed file id to this file's id. */
internal class SetPreviewId(
    private val file: TempFile,
    private val previewIdDelegate: MutableState<String?>,
) {
    /**
     * Replaces any previously previewed id. The file is fixed at construction.
     */
    operator fun invoke() { previewIdDelegate.value = file.id }
}
