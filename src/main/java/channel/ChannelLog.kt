package channel

import android.util.Log

/** Logs the notification channel's creation. */
object ChannelLog {
    fun prepare() {
        // Only writes a log line; no channel is created here.
        Log.i("NotificationHelper", "Preparing notification channel x_tunnel_vpn")
    }
}
