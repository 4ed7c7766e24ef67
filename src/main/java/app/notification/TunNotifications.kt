/*
 * Builds the tunnel's quiet ongoing notification, posts it under the service's notification id,
 * and formats byte counts for its text. A non-null state text replaces the speed line. The totals
 * appear as a sub-text only when both are given.
 */
package app.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.core.x_tunnel.MainActivity
import com.core.x_tunnel.R
import com.core.x_tunnel.vpn.TunService
import java.util.Locale

/** The tunnel's ongoing notification, posted under the foreground notification's id. */
object TunNotifications {
    fun build(
        context: Context,
        state: String?,
        up: String,
        down: String,
        totalUp: String?,
        totalDown: String?,
    ): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every rebuild, and
        // tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The channel id must match the one NotificationHelper creates, and setOnlyAlertOnce keeps
        // each rate update from alerting again.
        val builder = NotificationCompat.Builder(context, "x_tunnel_vpn")
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager).toString())
            .setContentText(state ?: "↑ $up  ↓ $down")
            .setSmallIcon(R.drawable.ic_vpn)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
        if (totalUp != null && totalDown != null) {
            builder.setSubText("Total ↑ $totalUp  ↓ $totalDown")
        }
        return builder.build()
    }

    fun show(context: Context, notification: Notification) {
        context.getSystemService(NotificationManager::class.java)?.notify(TunService.NOTIFICATION_ID, notification)
    }

    /**
     * Steps by 1024 and stops at GB: 1536 * 1024 bytes is 1536.0 KB, which is not below 1024, so
     * the loop goes on and returns 1.5 MB.
     */
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes / 1024.0
        for (unit in listOf("KB", "MB")) {
            if (value < 1024) return String.format(Locale.US, "%.1f %s", value, unit)
            value /= 1024
        }
        return String.format(Locale.US, "%.1f GB", value)
    }

    fun formatSpeed(bytesPerSecond: Long): String = "${formatBytes(bytesPerSecond)}/s"
}
