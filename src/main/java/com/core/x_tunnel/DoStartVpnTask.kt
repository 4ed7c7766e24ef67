/*
 * Handles a start-VPN call: it checks that the native core library loaded, asks for notification
 * permission where needed, records the chosen profile, loads the config on an IO thread and then
 * starts TunService with a START action. The config must load before the service starts, and a
 * load error stops the service from being started. Outcomes, failures included, reach the caller
 * through resolve with a success flag and a message, not through a rejection.
 */
package com.core.x_tunnel

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.core.x_tunnel.core.Core
import com.core.x_tunnel.vpn.TunService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import profile.ActiveProfile

internal class DoStartVpnTask(
    private val invoke: Invoke,
    private val plugin: VpnPlugin,
    private val profileId: String?,
    private val config: String?,
    private val configPath: String?,
) {
    suspend fun run() {
        val context = plugin.activity
        try {
            if (!Core.isLoaded) {
                // Falls back to a fixed text when the core has no recorded load error; either way
                // the message carries the E2001 prefix.
                val error = Core.loadError ?: "libcore.so not loaded"
                RustLogBridge.log("error", "VpnPlugin: Core not loaded: $error")
                invoke.resolve(JSObject().apply {
                    put("success", false)
                    put("message", "E2001: $error")
                })
                return
            }

            // Request notification permission on Android 13+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val hasPermission = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

                if (!hasPermission) {
                    Log.i("VpnPlugin", "Requesting POST_NOTIFICATIONS permission...")
                    // The request uses code 1003 and returns at once; the service is started
                    // without waiting for the user's answer.
                    ActivityCompat.requestPermissions(
                        context,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        1003,
                    )
                    // Don't wait for result - service will start anyway
                } else {
                    Log.i("VpnPlugin", "POST_NOTIFICATIONS permission already granted")
                }
            }

            // Remember the selected profile ID
            if (profileId != null) {
                // Stored before the config is loaded, so the profile stays selected even if
                // loading then fails.
                ActiveProfile.current.set(profileId)
            }

            // Load config before starting VPN service
            val loadError = withContext(Dispatchers.IO) {
                DoStartVpnLoadError(config, plugin).run()
            }
            if (loadError != null) {
                RustLogBridge.log("error", "VpnPlugin: Failed to load config: $loadError")
                invoke.resolve(JSObject().apply {
                    put("success", false)
                    put("message", "Failed to load config: $loadError")
                })
                return
            }

            val intent = Intent(context, TunService::class.java).apply {
                action = "com.core.x_tunnel.action.START"
                // The extra is added only when a path was given; otherwise the service gets no
                // config_path.
                if (configPath != null) {
                    putExtra("config_path", configPath)
                }
            }

            // On Android 8.0 and later the service is started as a foreground service, which
            // obliges TunService to call startForeground soon after; older versions use a plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }

            // Success here means only that the start request was sent; the tunnel itself comes up
            // later inside TunService.
            invoke.resolve(JSObject().apply {
                put("success", true)
                put("message", "VPN service starting")
            })
        } catch (e: Exception) {
            Log.e("VpnPlugin", "Failed to start VPN service", e)
            RustLogBridge.log("error", "VpnPlugin: Failed to start VPN service: ${e.message}")
            invoke.resolve(JSObject().apply {
                put("success", false)
                put("message", e.message ?: "Unknown error")
            })
        }
    }
}
