// Stand-in for the system's quick-settings host (SystemUI's IQSService), which Robolectric does
// not have: it binds a TileService the way the system does, and when the tile asks it to start
// an activity it sends the PendingIntent as the system would. Tests build the tile service with
// StubQsHost.bindIntent() and call bind() before onClick().
package app.temp.prototype.capture

import android.app.PendingIntent
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.service.quicksettings.IQSService
import java.lang.reflect.Proxy

object StubQsHost {
    fun bindIntent(): Intent {
        val host = Proxy.newProxyInstance(IQSService::class.java.classLoader, arrayOf(IQSService::class.java)) { _, method, args ->
            if (method.name == "startActivity") (args[1] as PendingIntent).send()
            // Every other host call is ignored here, and boolean queries such as isLocked always
            // answer false, where the system reports the real device state.
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as IQSService
        val binder = Binder().apply { attachInterface(host, "android.service.quicksettings.IQSService") }
        // TileService.onBind reads the host and the tile's token from these extras.
        return Intent().putExtras(Bundle().apply { putBinder("service", binder); putBinder("token", Binder()) })
    }
}
