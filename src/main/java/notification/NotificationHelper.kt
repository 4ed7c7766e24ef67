package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log

/** The VPN notification channel "x_tunnel_vpn" and its set-up steps. */
object NotificationHelper {
    /**
     * TunNotifications builds with this same literal id; a notification whose channel is missing
     * is not shown on API 26 and later.
     */
    private const val CHANNEL_ID = "x_tunnel_vpn"

    fun findChannel(manager: NotificationManager): NotificationChannel? = manager.getNotificationChannel(CHANNEL_ID)

    fun newChannel(): NotificationChannel =
        NotificationChannel(CHANNEL_ID, "VPN Service", NotificationManager.IMPORTANCE_LOW)

    /** A quiet channel: no badge, sound or vibration for an ongoing status notification. */
    fun applyChannel(channel: NotificationChannel) {
        channel.setShowBadge(false)
        channel.setSound(null, null)
        channel.enableVibration(false)
    }

    /**
     * Only logs; the channel is not passed to NotificationManager here.
     */
    fun registerChannel(channel: NotificationChannel) {
        Log.i("NotificationHelper", "Registering notification channel: ${channel.id}")
    }
}
