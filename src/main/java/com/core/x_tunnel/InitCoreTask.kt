/*
 * Handles the initCore call. After confirming the native library loaded, it initializes the core
 * if needed and checks the config, then reloads the config, both steps on an IO thread. It
 * resolves with a single success flag and message. The reload runs even when the check reports an
 * error.
 */
package com.core.x_tunnel

import android.util.Log
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.core.x_tunnel.core.Core
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** initCore's work: initialize the core, check the config and reload it. */
internal class InitCoreTask(
    private val invoke: Invoke,
    private val plugin: VpnPlugin,
) {
    suspend fun run() {
        try {
            if (!Core.isLoaded) {
                val error = Core.loadError ?: "libcore.so not loaded"
                RustLogBridge.log("error", "VpnPlugin: initCore failed, Core not loaded: $error")
                invoke.resolve(JSObject().apply {
                    put("success", false)
                    put("message", "E2001: $error")
                })
                return
            }

            // A checkConfig error is reported in place of the reload's outcome.
            val checkError = withContext(Dispatchers.IO) {
                InitCoreCheckTask(plugin).run()
            }

            // The check's error wins over the reload's. For example, if the check returns null and
            // the reload returns an error string, that string is reported; if the check fails, its
            // error hides any reload result.
            val error = withContext(Dispatchers.IO) {
                InitCoreReloadTask().run()
            }.let { checkError ?: it }

            invoke.resolve(JSObject().apply {
                if (error == null) {
                    put("success", true)
                    put("message", "Core initialized and config loaded")
                } else {
                    put("success", false)
                    put("message", error)
                }
            })
        } catch (e: Exception) {
            Log.e("VpnPlugin", "Failed to init core", e)
            RustLogBridge.log("error", "VpnPlugin: Failed to init core: ${e.message}")
            invoke.resolve(JSObject().apply {
                put("success", false)
                put("message", e.message ?: "Unknown error")
            })
        }
    }
}
