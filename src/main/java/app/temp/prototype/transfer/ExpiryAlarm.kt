/*
 * Keeps a single wake-up alarm that broadcasts to ExpiryReceiver, moving or cancelling it in
 * place; any failure from the alarm service is swallowed.
 */
package app.temp.prototype.transfer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** The one alarm that wakes [ExpiryReceiver] at the vault's next deadline. */
object ExpiryAlarm {
    /**
     * A fixed request code with the same intent makes every call address the same PendingIntent,
     * so a new time replaces the old alarm and cancel finds it.
     */
    private const val REQUEST = 7

    /** Moves the alarm to [at]; null cancels it. */
    fun schedule(context: Context, at: Long?) {
        runCatching {
            val alarms = context.getSystemService(AlarmManager::class.java) ?: return
            val operation = PendingIntent.getBroadcast(
                context,
                REQUEST,
                Intent(context, ExpiryReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Inexact on purpose: exact alarms need a special permission, and a purge a little
            // late is fine because reads already refuse expired files.
            if (at == null) alarms.cancel(operation)
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
        }
    }
}
