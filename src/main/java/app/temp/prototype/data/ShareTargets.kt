/*
 * Publishes one dynamic direct-share shortcut in CATEGORY that opens MainActivity with
 * ACTION_MAIN. Its labels come from the session name, or the generic "Save to TEMP" when there is
 * none. If the first push fails, publish tries again with the generic short label.
 */
package app.temp.prototype.data

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.temp.prototype.MainActivity
import app.temp.prototype.R

/**
 * Publishes TEMP as a dynamic direct-share target: one long-lived,
 * category-scoped shortcut whose labels follow the current session.
 */
object ShareTargets {
    const val CATEGORY = "app.temp.prototype.category.TEMP_TARGET"

    fun publish(context: Context, sessionName: String?) {
        // Names of up to 25 characters stay as they are. A 30-character name keeps its first 24
        // characters plus "…", giving 25. A null or blank name gives "Save to TEMP".
        val short = sessionName?.takeIf { it.isNotBlank() }?.let {
            if (it.length <= 25) it else it.take(24) + "…"
        } ?: "Save to TEMP"
        val long = sessionName?.takeIf { it.isNotBlank() }?.let { "Add to $it" }
            ?: "Save to TEMP"

        // Fall back to the generic short label if the session one is rejected.
        val pushed = push(context, short, long)

        // The retry keeps the session's long label, and its result is ignored.
        if (!pushed) push(context, "Save to TEMP", long)
    }

    /**
     * runCatching turns any exception from building or pushing the shortcut into false, which is
     * what makes publish retry.
     */
    private fun push(context: Context, short: String, long: String): Boolean =
        runCatching {
            // The fixed id "temp-it" makes each push replace the same shortcut instead of adding
            // another.
            val shortcut = ShortcutInfoCompat.Builder(context, "temp-it")
                .setShortLabel(short)
                .setLongLabel(long.take(48))
                .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(
                    Intent(context, MainActivity::class.java)
                        .setAction(Intent.ACTION_MAIN)
                )
                .setCategories(setOf(CATEGORY))
                .setLongLived(true)
                .setRank(0)
                .build()
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
        }.isSuccess
}
