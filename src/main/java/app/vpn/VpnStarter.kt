/*
 * Starts the tunnel in a fixed order. It marks VpnState as connecting, checks the native core is
 * loaded, and initialises and configures it. It then establishes the TUN interface and hands its
 * descriptor to the native stack. Only after that succeeds does it mark the state connected, take
 * the wake lock, register the network callback, post the first notification and start traffic
 * monitoring. Any exception records the failure through VpnState.fail and stops the service.
 */
package app.vpn

import android.content.Context
import android.util.Log
import app.core.CoreSetup
import app.notification.TunNotifications
import com.core.x_tunnel.RustLogBridge
import com.core.x_tunnel.core.Core
import com.core.x_tunnel.vpn.TunService

class VpnStarter(
    private val service: TunService,
    private val configPath: String?,
) {
    suspend fun start() {
        Log.i("TunService", "Starting VPN...")

        VpnState.status.set("connecting")
        // Clears an error left by an earlier attempt so the UI does not show it while connecting.
        VpnState.lastError.set(null)

        try {
            // Make sure the native core library is loaded
            if (!Core.isLoaded) {
                val err = Core.loadError ?: "libcore.so not loaded"
                throw Exception("E2001: $err")
            }

            // Init core
            Core.init(service)
            CoreSetup.configure(service)

            // Establish TUN device
            val tunFd = service.establishTun() ?: throw Exception("Failed to establish TUN device")
            // detachFd hands ownership of the descriptor to the caller, so the
            // ParcelFileDescriptor will not close it and the native side keeps it open.
            val fd = tunFd.detachFd()
            val tunPrefs = service.getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)
            // "gvisor" applies both when the key is absent and when the stored value is null.
            val tunStackMode = tunPrefs.getString("tun_stack_mode", "gvisor") ?: "gvisor"

            // Start TUN processing in Rust
            if (!Core.startTun(
                    fd,
                    TunCallback(service, 0),
                    TunCallback(service, 1),
                    tunStackMode,
                    "172.19.0.1/30",
                    "172.19.0.2",
                )
            ) {
                // The native error code is read only after startTun has reported failure.
                val code = Core.lastStartTunError
                throw Exception("E2001: Failed to start TUN (code=$code, stack=$tunStackMode)")
            }

            // State flips to connected only after the native TUN started, so a failure above never
            // shows connected.
            VpnState.running.set(true)
            VpnState.status.set("connected")
            VpnState.detail.set(null)
            VpnState.connectedSince.set(System.currentTimeMillis())
            VpnState.lastError.set(null)

            // Common setup
            service.acquireWakeLock()
            service.registerNetworkCallback()

            TunNotifications.show(
                service,
                TunNotifications.build(service, state = null, up = "0 B/s", down = "0 B/s", totalUp = null, totalDown = null),
            )

            service.startTrafficMonitor()

            Log.i("TunService", "VPN started successfully")
        } catch (e: Exception) {
            Log.e("TunService", "Failed to start VPN", e)
            RustLogBridge.log("error", "TunService: Failed to start VPN: ${e.message}")
            VpnState.fail(e.message)
            // Stopping the service on failure avoids leaving it running without a tunnel.
            service.stopSelf()
        }
    }
}
