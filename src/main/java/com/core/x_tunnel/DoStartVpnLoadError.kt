/*
 * Writes a non-blank config to mihomo/config.yaml in the app's files directory, stores the API
 * base URL and secret parsed from it in the x_tunnel_vpn_settings preferences, initializes the
 * core if it isn't yet, and loads the written file; it returns the core's error text, or null.
 */
package com.core.x_tunnel

import android.content.Context
import android.util.Log
import com.core.x_tunnel.core.Core
import java.io.File

/**
 * Helper that writes the config and loads it into the core before starting the VPN service.
 */
internal class DoStartVpnLoadError(
    private val config: String?,
    private val plugin: VpnPlugin,
) {
    /**
     * A null or blank config does nothing, not even core init, and returns null, which the caller
     * treats as no error.
     */
    suspend fun run(): String? {
        val context = plugin.activity
        if (!config.isNullOrBlank()) {
            val mihomoDir = File(context.filesDir, "mihomo")
            if (!mihomoDir.exists()) mihomoDir.mkdirs()
            val configFile = File(mihomoDir, "config.yaml")
            configFile.writeText(config)
            Log.i("VpnPlugin", "Config written before VPN start: ${configFile.absolutePath}")

            val settings = ConfigUtil.parse(config)

            context.getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)
                .edit()
                .putString("api_base_url", settings.baseUrl)
                .apply()
            context.getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)
                .edit()
                .putString("api_secret", settings.secret)
                .apply()

            if (!Core.isInitialized) {
                Core.init(context)
            }

            return Core.loadConfig(configFile.absolutePath)
        }
        return null
    }
}
