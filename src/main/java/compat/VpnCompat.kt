package compat

import android.app.Notification
import android.content.pm.ServiceInfo
import android.net.VpnService
import com.core.x_tunnel.vpn.TunService

/** Calls that exist only from a given API level on. */
object VpnCompat {
    /** Goes foreground with the service type the manifest declares (specialUse). */
    fun startForegroundApi34(service: VpnService, notification: Notification) {
        // The typed startForeground needs API 29, and the SPECIAL_USE constant needs API 34.
        service.startForeground(TunService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    }

    fun applyApi29(builder: VpnService.Builder) {
        // setMetered exists from API 29; false stops the VPN network from being counted as
        // metered.
        builder.setMetered(false)
    }
}
