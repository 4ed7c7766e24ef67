package app.vpn

import android.net.ConnectivityManager
import android.net.Network
import com.core.x_tunnel.vpn.TunService
import kotlinx.coroutines.launch

/**
 * The first onAvailable after registering reports the network that is already there; each later
 * one is a network coming back, handled by NetworkResumeHandler on the service's scope.
 */
class NetworkWatcher(private val service: TunService) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Clearing the flag skips exactly one call: two onAvailable calls lead to a single
        // handling.
        if (service.firstStart) {
            service.firstStart = false
            return
        }
        service.launch { NetworkResumeHandler().handle() }
    }
}
