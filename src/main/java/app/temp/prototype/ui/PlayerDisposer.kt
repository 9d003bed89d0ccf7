/*
 * Releases a MediaPlayer when a Compose DisposableEffect ends: it stops the player, ignores any
 * failure from that stop, then frees it.
 */
package app.temp.prototype.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class PlayerDisposer(private val scope: DisposableEffectScope, private val player: MediaPlayer) :
    DisposableEffectResult {
    override fun dispose() {
        with(scope) {
            // stop() throws in some player states; release regardless.
            runCatching { player.stop() }
            // Runs after stop whether or not stop threw, so the player is always freed and must
            // not be used afterwards.
            player.release()
        }
    }
}
