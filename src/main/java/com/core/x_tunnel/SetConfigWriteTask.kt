/*
 * Creates the mihomo directory under the app's files directory when it is missing, replaces
 * config.yaml there with the given content, and stores the base URL and secret parsed from that
 * content in the x_tunnel_vpn_settings preferences.
 */
package com.core.x_tunnel

import android.content.Context
import java.io.File

/**
 * Helper that writes config to disk and stores relevant settings.
 */
internal class SetConfigWriteTask(
    private val plugin: VpnPlugin,
    private val args: SetConfigArgs,
) {
    suspend fun run(): String {
        val context = plugin.activity
        val mihomoDir = File(context.filesDir, "mihomo")
        if (!mihomoDir.exists()) {
            mihomoDir.mkdirs()
        }
        val configFile = File(mihomoDir, "config.yaml")
        configFile.writeText(args.content)

        // The file is written before parsing, so if parsing throws, the new content is already on
        // disk.
        val settings = ConfigUtil.parse(args.content)

        val prefs = context.getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)
        prefs.edit().putString("api_base_url", settings.baseUrl).apply()
        prefs.edit().putString("api_secret", settings.secret).apply()

        return configFile.absolutePath
    }
}
