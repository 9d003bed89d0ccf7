/*
 * Broadcast receiver that runs vault maintenance on its own thread when the expiry alarm fires.
 */
package app.temp.prototype.transfer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.temp.prototype.data.Vaults

/** Runs vault maintenance when [ExpiryAlarm] fires; maintain() schedules the next alarm. */
class ExpiryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // goAsync keeps the broadcast alive past onReceive; finish sits in finally so it runs even
        // when maintenance fails.
        val pending = goAsync()
        val app = context.applicationContext
        // Maintenance touches files, so it runs off the main thread.
        Thread({
            try {
                runCatching { Vaults.get(app).maintain() }
            } finally {
                pending.finish()
            }
        }, "temp-expiry").start()
    }
}
