/*
 * Links a MediaPlayer to a SurfaceHolder's lifecycle. It attaches the display when the surface
 * appears, starts async preparation if the shared ready and error states allow it, and detaches on
 * destruction; those states are only read here.
 */
package app.temp.prototype.ui

import android.media.MediaPlayer
import android.view.SurfaceHolder
import androidx.compose.runtime.MutableState

class VideoSurfaceCallback(
    private val player: MediaPlayer,
    private val readyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        player.setDisplay(holder)
        // Prepare only while the player is neither ready nor failed.
        if (!readyState.value && errorState.value == null) runCatching { player.prepareAsync() }
    }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Detaches the destroyed surface so the player no longer targets it, and ignores any
        // failure.
        runCatching { player.setDisplay(null) }
    }
}
