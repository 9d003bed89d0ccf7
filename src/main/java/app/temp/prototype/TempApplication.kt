package app.temp.prototype

import android.app.Application
import app.temp.prototype.data.VaultRepository
import app.temp.prototype.data.Vaults

class TempApplication : Application() {

    /**
     * Each read calls Vaults.get; this class keeps no reference of its own.
     */
    val repository: VaultRepository
        get() = Vaults.get(this)

    override fun onCreate() {
        super.onCreate()
        // Create the repository at startup rather than on first use.
        Vaults.get(this)
    }
}
