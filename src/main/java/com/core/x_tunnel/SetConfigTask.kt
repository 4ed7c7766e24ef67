/*
 * Handles setConfig: it rejects blank content, writes the content and its API settings through
 * SetConfigWriteTask on an IO thread, and resolves with the file's absolute path, or with a
 * failure message if anything throws.
 */
package com.core.x_tunnel

import android.util.Log
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** setConfig's work: save the config content and parse the API address. */
internal class SetConfigTask(
    private val invoke: Invoke,
    private val args: SetConfigArgs,
    private val plugin: VpnPlugin,
) {
    suspend fun run() {
        try {
            // Whitespace-only content counts as blank, so the throw reaches the catch below and
            // resolves as a failure without touching the file.
            if (args.content.isBlank()) {
                throw Exception("Config content is empty")
            }

            val configPath = withContext(Dispatchers.IO) {
                SetConfigWriteTask(plugin, args).run()
            }

            Log.i("VpnPlugin", "Config written to: $configPath, size: ${args.content.length}")

            invoke.resolve(JSObject().apply {
                put("success", true)
                put("path", configPath)
            })
        } catch (e: Exception) {
            Log.e("VpnPlugin", "Failed to set config", e)
            invoke.resolve(JSObject().apply {
                put("success", false)
                put("message", e.message ?: "Unknown error")
            })
        }
    }
}
