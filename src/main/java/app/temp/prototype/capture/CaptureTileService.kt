package app.temp.prototype.capture

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService
import app.temp.prototype.MainActivity

/** The quick-settings tile: opens the app on its Quick screen for a capture. */
class CaptureTileService : TileService() {
    override fun onClick() {
        val open = Intent(this, MainActivity::class.java)
            .putExtra(EXTRA_KIND, KIND)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // API 34 takes only a PendingIntent here; the Intent form throws there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(
                PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(open)
        }
    }

    companion object {
        const val EXTRA_KIND = "qs"
        private const val KIND = "capture"
    }
}
