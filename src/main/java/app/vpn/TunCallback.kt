package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import callback.ProtectFunction
import callback.ResolverProcess
import com.core.x_tunnel.core.Core
import com.core.x_tunnel.vpn.TunService

/**
 * The service's side of the core's callbacks: kind 0 is handed to the core as its ProtectFunction,
 * kind 1 as its ResolverProcess.
 */
class TunCallback(private val service: TunService, val kind: Int) : ProtectFunction, ResolverProcess {
    override fun protect(fd: Int): Boolean = service.protect(fd)

    /** The package that owns the connection from [source] to [target], or "" when unknown. */
    override fun resolve(protocol: Int, source: String, target: String): String {
        // getConnectionOwnerUid exists only from API 29 (Q), so older devices always report no
        // owner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return ""
        val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val uid = cm.getConnectionOwnerUid(
            protocol,
            Core.parseInetSocketAddress(source),
            Core.parseInetSocketAddress(target),
        )
        // A negative uid means no owner was found.
        if (uid < 0) return ""
        // A shared uid can map to several packages; only the first is reported.
        return service.packageManager.getPackagesForUid(uid)?.firstOrNull() ?: ""
    }
}
