/*
 * Lazily builds a single VaultRepository from the application context, using double-checked
 * locking so concurrent first calls share it.
 */
package app.temp.prototype.data

import android.content.Context

object Vaults {
    @Volatile
    private var instance: VaultRepository? = null

    fun get(context: Context): VaultRepository {
        return instance ?: synchronized(this) {
            // The repository gets the application context, not the caller's context.
            instance ?: VaultRepository(context.applicationContext).also { instance = it }
        }
    }
}
