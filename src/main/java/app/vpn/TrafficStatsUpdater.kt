/*
 * Polls the traffic totals once a second and turns the change since the previous sample into
 * per-second upload and download rates. It publishes the rates and totals into VpnState and
 * refreshes the service notification. The HTTP fetch runs on the IO dispatcher so the loop's own
 * dispatcher is not blocked.
 */
package app.vpn

import android.os.SystemClock
import android.util.Log
import app.notification.TunNotifications
import com.core.x_tunnel.vpn.TunService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.max

class TrafficStatsUpdater(
    private val config: ApiConfig,
    private val service: TunService,
) {
    suspend fun run(scope: CoroutineScope) {
        var lastTotals: TrafficTotals? = null
        var lastSampleAt = SystemClock.elapsedRealtime()
        // The loop ends once the scope's Job becomes inactive; a scope with no Job makes the check
        // null and keeps looping.
        while (scope.coroutineContext[Job]?.isActive != false) {
            delay(1000)
            val totals = try {
                withContext(Dispatchers.IO) {
                    TrafficTotalsFetcher(config).getTrafficTotals()
                }
            } catch (e: Exception) {
                Log.w("TunService", "Failed to update traffic stats", e)
                // Skipping here leaves lastTotals and lastSampleAt unchanged, so the next rate is
                // averaged over the longer gap.
                continue
            }

            if (totals == null) {
                VpnState.uploadSpeed.set(0L)
                VpnState.downloadSpeed.set(0L)
                // A null result also keeps the old baseline, so no rate is computed across this
                // tick.
                continue
            }

            val now = SystemClock.elapsedRealtime()
            // elapsedRealtime is monotonic, so wall-clock changes cannot distort the interval.
            val dtSeconds = (now - lastSampleAt) / 1000.0

            val prev = lastTotals
            try {
                // The first sample yields 0. Example: upload going from 1,000,000 to 1,300,000
                // bytes over 1.5 s gives 200,000 B/s. A shrinking counter is clamped to 0 rather
                // than going negative.
                val upRate = if (prev == null || dtSeconds <= 0.0) 0L
                else (max(0.0, (totals.upload - prev.upload).toDouble()) / dtSeconds).toLong()
                val downRate = if (prev == null || dtSeconds <= 0.0) 0L
                else (max(0.0, (totals.download - prev.download).toDouble()) / dtSeconds).toLong()

                VpnState.uploadSpeed.set(upRate)
                VpnState.downloadSpeed.set(downRate)
                VpnState.uploadTotal.set(totals.upload)
                VpnState.downloadTotal.set(totals.download)

                TunNotifications.show(
                    service,
                    TunNotifications.build(
                        service,
                        state = VpnState.detail.get(),
                        up = TunNotifications.formatSpeed(upRate),
                        down = TunNotifications.formatSpeed(downRate),
                        totalUp = TunNotifications.formatBytes(totals.upload),
                        totalDown = TunNotifications.formatBytes(totals.download),
                    ),
                )
            } catch (e: Exception) {
                Log.w("TunService", "Failed to update traffic stats", e)
            }

            // The baseline advances even if publishing or the notification failed, because the
            // totals themselves were fetched successfully.
            lastTotals = totals
            lastSampleAt = now
        }
    }
}
