package app.core

import com.core.x_tunnel.core.Core
import com.core.x_tunnel.vpn.TunService
import java.io.File

/** Loads files/mihomo/config.yaml into the core before the tunnel starts. */
object CoreSetup {
    fun configure(service: TunService) {
        val config = File(File(service.filesDir, "mihomo"), "config.yaml")
        // A non-null result is the core's error text, and throwing it aborts the tunnel's start.
        Core.loadConfig(config.absolutePath)?.let { throw Exception("Failed to load config: $it") }
    }
}
