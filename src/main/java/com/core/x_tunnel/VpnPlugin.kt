/*
 * Exposes Android VPN, permission, settings and file-sharing operations as Tauri commands that the
 * web front end invokes, and each command replies through the Invoke it receives. Settings
 * commands read and write one SharedPreferences file, and status is read from the shared VpnState
 * values. Commands that need a system dialog (VPN consent, battery exemption) pass the Invoke to
 * startActivityForResult with the name of an @ActivityCallback method as a string, and that method
 * replies once the dialog returns, so the names must match exactly. Core init, config setting and
 * VPN start are handed, together with the Invoke and the plugin, to task objects launched on the
 * plugin's coroutine scope. Stopping sends a STOP action to TunService.
 */
package com.core.x_tunnel

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import app.vpn.VpnState

import com.core.x_tunnel.core.Core
import com.core.x_tunnel.vpn.TunService

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@TauriPlugin
class VpnPlugin(val activity: Activity) : Plugin(activity) {

    /**
     * Runs on the main dispatcher with a SupervisorJob, so an exception in one launched task does
     * not cancel the scope or the other tasks running in it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    @Command
    fun initCore(invoke: Invoke) {
        Log.i("VpnPlugin", "initCore called")
        // The command does not resolve the Invoke itself; it passes the Invoke and this plugin to
        // InitCoreTask and returns at once.
        scope.launch { InitCoreTask(invoke, this@VpnPlugin).run() }
    }

    @Command
    fun checkBatteryOptimization(invoke: Invoke) {
        Log.d("VpnPlugin", "checkBatteryOptimization called")
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True means the app is already on the battery-optimization exemption list, and that
        // boolean is returned as value.
        val isIgnoring = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
        invoke.resolve(JSObject().apply {
            put("value", isIgnoring)
        })
    }

    @Command
    fun checkNotificationPermission(invoke: Invoke) {
        Log.d("VpnPlugin", "checkNotificationPermission called")
        // From Android 13 (API 33), posting notifications needs the runtime POST_NOTIFICATIONS
        // grant, so that grant is checked. Older releases have no such permission, so the
        // user-level notification toggle for the app is read instead.
        val enabled = if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.areNotificationsEnabled()
        }
        invoke.resolve(JSObject().apply {
            put("value", enabled)
        })
    }

    @Command
    fun checkVpnPermission(invoke: Invoke) {
        Log.d("VpnPlugin", "checkVpnPermission called")
        // prepare returns null when the app already holds VPN consent and returns an Intent for
        // the consent dialog otherwise, so null is reported as true.
        val prepareResult = VpnService.prepare(activity)
        invoke.resolve(JSObject().apply {
            put("value", prepareResult == null)
        })
    }

    @Command
    fun getAccessControlSettings(invoke: Invoke) {
        Log.d("VpnPlugin", "getAccessControlSettings called")
        // The literal name is the same string as PREFS_NAME, so this reads the store that
        // setAccessControlMode and setAccessControlPackages write. An unset mode defaults to
        // accept_all and an unset package set to an empty list.
        val settings = activity.getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)

        invoke.resolve(JSObject().apply {
            put("mode", settings.getString("access_control_mode", "accept_all") ?: "accept_all")
            put(
                "packages",
                (settings.getStringSet("access_control_packages", emptySet()) ?: emptySet()).toList()
            )
        })
    }

    @Command
    fun getInstalledApps(invoke: Invoke) {
        Log.i("VpnPlugin", "getInstalledApps called")
        try {
            val packageManager = activity.packageManager
            // All installed applications are listed, along with their metadata.
            val packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

            // Apps with FLAG_SYSTEM set, which includes updated system apps, are dropped, and so
            // is this app itself. Each remaining app becomes one object with packageName and a
            // label resolved through the PackageManager.
            val apps = packages
                .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 && it.packageName != activity.packageName }
                .map { appInfo ->
                    JSObject().apply {
                        put("packageName", appInfo.packageName)
                        put("label", packageManager.getApplicationLabel(appInfo).toString())
                    }
                }

            invoke.resolve(JSObject().apply {
                put("apps", apps)
            })
        } catch (e: Exception) {
            // Any failure here rejects the Invoke, whereas the file and settings-opening commands
            // resolve with success false instead.
            Log.e("VpnPlugin", "Failed to get installed apps", e)
            invoke.reject("Failed to get installed apps: ${e.message}")
        }
    }

    @Command
    fun getPlatformInfo(invoke: Invoke) {
        Log.d("VpnPlugin", "getPlatformInfo called")
        val packageManager = activity.packageManager
        val smallestWidthDp = activity.resources.configuration.smallestScreenWidthDp
        // A smallest width of 600dp is the threshold: a 411dp phone gives false, and an 800dp
        // device gives true.
        val isTablet = smallestWidthDp >= 600

        // The leanback feature is declared by Android TV devices.
        val isTv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

        invoke.resolve(JSObject().apply {
            put("platformType", "android")
            put("osName", "Android")
            put("osVersion", Build.VERSION.RELEASE)
            put("sdkVersion", SDK_INT)
            put("isTablet", isTablet)
            put("isTv", isTv)
        })
    }

    @Command
    fun getServiceSettings(invoke: Invoke) {
        Log.d("VpnPlugin", "getServiceSettings called")
        val settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        invoke.resolve(JSObject().apply {
            // The map mixes Boolean, String and List values, so it is typed Any?, and the when
            // below dispatches on each runtime type to pick the matching JSObject.put overload.
            // The defaults are bypass true, accept_all, DNS hijacking false, allow bypass true,
            // IPv6 false, gvisor, dynamic notification true and auto connect false. The key
            // literals match the KEY_ constants that updateServiceSettings writes.
            for ((key, value) in mapOf(
                "bypassPrivateNetwork" to settings.getBoolean("bypass_private_network", true),
                "accessControlMode" to (settings.getString("access_control_mode", "accept_all") ?: "accept_all"),
                "accessControlPackages" to
                    (settings.getStringSet("access_control_packages", emptySet())
                        ?: emptySet()).toList(),
                "dnsHijacking" to settings.getBoolean("dns_hijacking", false),
                "allowBypass" to settings.getBoolean("allow_bypass", true),
                "allowIpv6" to settings.getBoolean("allow_ipv6", false),
                "tunStackMode" to (settings.getString("tun_stack_mode", "gvisor") ?: "gvisor"),
                "dynamicNotification" to settings.getBoolean("dynamic_notification", true),
                "autoConnect" to settings.getBoolean("auto_connect", false),
            )) {
                when (value) {
                    is Boolean -> put(key, value)
                    is String -> put(key, value)
                    is List<*> -> put(key, value)
                    else -> put(key, value?.toString())
                }
            }
        })
    }

    @Command
    fun getVpnStatus(invoke: Invoke) {
        Log.d("VpnPlugin", "getVpnStatus called")
        invoke.resolve(JSObject().apply {
            // Each field is read separately from VpnState, so the reply is not one atomic
            // snapshot: values can change between reads while the service runs. startTime carries
            // the connectedSince value.
            put("running", VpnState.running.get())
            put("status", VpnState.status.get())
            put("uploadSpeed", VpnState.uploadSpeed.get())
            put("downloadSpeed", VpnState.downloadSpeed.get())
            put("totalUpload", VpnState.uploadTotal.get())
            put("totalDownload", VpnState.downloadTotal.get())
            put("currentNode", VpnState.currentNode.get())
            put("lastError", VpnState.lastError.get())
            put("startTime", VpnState.connectedSince.get())
        })
    }

    @Command
    fun openFileInExplorer(invoke: Invoke) = with(activity) {
        Log.i("VpnPlugin", "openFileInExplorer called")
        try {
            val args = invoke.parseArgs(ShareFileArgs::class.java)
            val filePath = args.path

            // A blank path and a missing file both throw into the outer catch, which resolves with
            // success false and the message rather than rejecting.
            if (filePath.isBlank()) {
                throw Exception("File path is empty")
            }

            val file = File(filePath)
            if (!file.exists()) {
                throw Exception("File not found: $filePath")
            }

            // The authority must equal the package name plus .fileprovider, and the file must sit
            // under a path the provider declares; otherwise getUriForFile throws, and that also
            // lands in the outer catch.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            // The zip is opened through a content URI, and the read grant lets the receiving app
            // open it without storage permission.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/zip")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                val downloadsUri =
                    "content://com.android.externalstorage.documents/document/primary:Download"
                val explorerIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(downloadsUri.toUri(), "vnd.android.document/directory")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                try {
                    startActivity(explorerIntent)
                } catch (e: Exception) {
                    val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "*/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    startActivity(Intent.createChooser(fallbackIntent, "Open Downloads"))
                }
            }

            // Success only means that some activity was started, which in the fallback paths is
            // not the file itself.
            invoke.resolve(JSObject().apply {
                put("success", true)
            })
        } catch (e: Exception) {
            Log.e("VpnPlugin", "Failed to open file in explorer", e)
            invoke.resolve(JSObject().apply {
                put("success", false)
                put("message", e.message ?: "Unknown error")
            })
        }
    }

    @Command
    fun openNotificationSettings(invoke: Invoke) {
        Log.i("VpnPlugin", "openNotificationSettings called")
        try {
            val intent = Intent()
            // Android O (API 26) and later take the public action and the EXTRA_APP_PACKAGE extra.
            // Older releases get the same action string with app_package and app_uid extras.
            if (SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            } else {
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", activity.packageName)
                intent.putExtra("app_uid", activity.applicationInfo.uid)
            }
            activity.startActivity(intent)
            invoke.resolve(JSObject().apply {
                put("success", true)
            })
        } catch (e: Exception) {
            Log.e("VpnPlugin", "Failed to open notification settings", e)
            invoke.resolve(JSObject().apply {
                put("success", false)
                // Unlike the other handlers, a null exception message is passed through here
                // without a fallback text.
                put("message", e.message)
            })
        }
    }

    @Command
    fun reloadConfig(invoke: Invoke) {
        Log.i("VpnPlugin", "reloadConfig called")
        try {
            // A null result counts as success, and any non-null value is returned as the failure
            // message.
            val result = Core.reloadConfig()
            invoke.resolve(JSObject().apply {
                if (result == null) {
                    put("success", true)
                } else {
                    put("success", false)
                    put("message", result)
                }
            })
        } catch (e: Exception) {
            Log.e("VpnPlugin", "Failed to reload config", e)
            invoke.resolve(JSObject().apply {
                put("success", false)
                put("message", e.message ?: "Unknown error")
            })
        }
    }

    @Command
    fun requestBatteryOptimization(invoke: Invoke) {
        Log.i("VpnPlugin", "requestBatteryOptimization called")
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isIgnoring = powerManager.isIgnoringBatteryOptimizations(activity.packageName)

        // The system dialog is launched only when the app is not yet exempt. The return skips the
        // reply below, because onBatteryOptimizationResult answers this Invoke later.
        if (!isIgnoring) {
            try {
                val batteryIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = "package:${activity.packageName}".toUri()
                }

                startActivityForResult(invoke, batteryIntent, "onBatteryOptimizationResult")
                return
            } catch (e: Exception) {
                // If the launch throws, the error is only logged and execution falls through to
                // the success reply below.
                Log.e("VpnPlugin", "Failed to request battery optimization", e)
            }
        }

        invoke.resolve(JSObject().apply {
            put("success", true)
            put("message", "Battery optimization already disabled or not supported")
        })
    }

    @ActivityCallback
    private fun onBatteryOptimizationResult(invoke: Invoke, result: ActivityResult) {
        // The activity result code is not used; success reflects the exemption state re-read from
        // PowerManager after the dialog closes.
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isIgnoring = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
        invoke.resolve(JSObject().apply {
            put("success", isIgnoring)
            put(
                "message",
                if (isIgnoring) "Battery optimization disabled" else "Battery optimization still enabled"
            )
        })
    }

    @Command
    fun requestVpnPermission(invoke: Invoke) {
        Log.i("VpnPlugin", "requestVpnPermission called")
        // A null intent means consent already exists, so the command answers granted at once
        // without showing a dialog.
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            startActivityForResult(invoke, intent, "onRequestVpnPermissionResult")
        } else {
            invoke.resolve(JSObject().apply {
                put("granted", true)
                put("pending", false)
            })
        }
    }

    @ActivityCallback
    private fun onRequestVpnPermissionResult(invoke: Invoke, result: ActivityResult) {
        invoke.resolve(JSObject().apply {
            // RESULT_OK means the user accepted the VPN consent dialog, and any other code is
            // reported as not granted.
            put("granted", result.resultCode == Activity.RESULT_OK)
            put("pending", false)
        })
    }

    @Command
    fun setAccessControlMode(invoke: Invoke) {
        Log.i("VpnPlugin", "setAccessControlMode called")
        try {
            val args = invoke.parseArgs(SetAccessControlModeArgs::class.java)
            val settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The mode string is stored as given, without validation. apply updates the in-memory
            // preferences at once and writes them to disk in the background, so a following get
            // command sees the new value.
            settings.edit().putString(KEY_ACCESS_CONTROL_MODE, args.mode).apply()
            invoke.resolve(JSObject().apply {
                put("success", true)
            })
        } catch (e: Exception) {
            Log.e("VpnPlugin", "Failed to set access control mode", e)
            invoke.reject("Failed to set access control mode: ${e.message}")
        }
    }

    @Command
    fun setAccessControlPackages(invoke: Invoke) {
        Log.i("VpnPlugin", "setAccessControlPackages called")
        try {
            val args = invoke.parseArgs(SetAccessControlPackagesArgs::class.java)
            val settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The list is stored as a set that replaces the previous one, so duplicates collapse:
            // the list a, b, a is stored as a and b.
            settings.edit().putStringSet(KEY_ACCESS_CONTROL_PACKAGES, args.packages.toSet()).apply()
            invoke.resolve(JSObject().apply {
                put("success", true)
            })
        } catch (e: Exception) {
            Log.e("VpnPlugin", "Failed to set access control packages", e)
            invoke.reject("Failed to set access control packages: ${e.message}")
        }
    }

    @Command
    fun setConfig(invoke: Invoke) {
        Log.i("VpnPlugin", "setConfig called")
        // Arguments are parsed before launching, so a parse failure is thrown straight from the
        // command instead of being caught by the task.
        val args = invoke.parseArgs(SetConfigArgs::class.java)
        // The launched task receives the parsed arguments as well as the Invoke and the plugin.
        scope.launch { SetConfigTask(invoke, args, this@VpnPlugin).run() }
    }

    @Command
    fun shareFile(invoke: Invoke) = with(activity) {
        Log.i("VpnPlugin", "shareFile called")
        try {
            val args = invoke.parseArgs(ShareFileArgs::class.java)
            val filePath = args.path
            val title = args.title ?: "Share File"

            if (filePath.isBlank()) {
                throw Exception("File path is empty")
            }

            val file = File(filePath)
            if (!file.exists()) {
                throw Exception("File not found: $filePath")
            }

            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, title)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            startActivity(Intent.createChooser(shareIntent, title))

            invoke.resolve(JSObject().apply {
                put("success", true)
            })
        } catch (e: Exception) {
            Log.e("VpnPlugin", "Failed to share file", e)
            invoke.resolve(JSObject().apply {
                put("success", false)
                put("message", e.message ?: "Unknown error")
            })
        }
    }

    @Command
    fun startVpn(invoke: Invoke) {
        Log.i("VpnPlugin", "startVpn called")
        // The arguments are parsed before the permission check, so malformed arguments throw from
        // the command before any dialog is shown.
        val args = invoke.parseArgs(StartVpnArgs::class.java)
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            Log.i("VpnPlugin", "VPN permission needed, requesting...")
            // This callback differs from the one used by requestVpnPermission: after consent it
            // goes on to start the VPN instead of only reporting the grant.
            startActivityForResult(invoke, intent, "onVpnPermissionResult")
        } else {
            doStartVpn(invoke, args.configPath, args.nodeName, args.configContent, args.profileId)
        }
    }

    @ActivityCallback
    private fun onVpnPermissionResult(invoke: Invoke, result: ActivityResult) {
        Log.i("VpnPlugin", "VPN permission result: ${result.resultCode}")
        // On consent, the arguments are parsed again from the same held Invoke, and the flow
        // continues exactly like the already-granted path. On denial, the Invoke resolves with
        // success false instead of rejecting.
        if (result.resultCode == Activity.RESULT_OK) {
            val args = invoke.parseArgs(StartVpnArgs::class.java)
            doStartVpn(invoke, args.configPath, args.nodeName, args.configContent, args.profileId)
        } else {
            invoke.resolve(JSObject().apply {
                put("success", false)
                put("message", "VPN permission denied by user")
            })
        }
    }

    // Shared by startVpn and the permission callback once VPN access is granted.
    private fun doStartVpn(
        invoke: Invoke,
        configPath: String?,
        nodeName: String?,
        configContent: String?,
        profileId: String?,
    ) {
        // The node asked for is what getVpnStatus reports as currentNode.
        VpnState.currentNode.set(nodeName)
        // nodeName is not passed to the task; it reaches the task only through VpnState.
        scope.launch { DoStartVpnTask(invoke, this@VpnPlugin, profileId, configContent, configPath).run() }
    }

    @Command
    fun stopVpn(invoke: Invoke) {
        Log.i("VpnPlugin", "stopVpn called")
        try {
            // The STOP action is delivered to TunService through startService. Success means only
            // that the request was sent, not that the tunnel has already shut down.
            val intent = Intent(activity, TunService::class.java).apply {
                action = "com.core.x_tunnel.action.STOP"
            }
            activity.startService(intent)

            invoke.resolve(JSObject().apply {
                put("success", true)
                put("message", "VPN service stopping")
            })
        } catch (e: Exception) {
            Log.e("VpnPlugin", "Failed to stop VPN service", e)
            invoke.resolve(JSObject().apply {
                put("success", false)
                put("message", e.message ?: "Unknown error")
            })
        }
    }

    @Command
    fun toggleVpn(invoke: Invoke) {
        Log.i("VpnPlugin", "toggleVpn called, current running: ${VpnState.running.get()}")
        // The branch depends on the running flag at call time, and the same Invoke is passed on,
        // so the reply has the shape of whichever command runs. A start may also open the consent
        // dialog.
        if (VpnState.running.get()) {
            stopVpn(invoke)
        } else {
            startVpn(invoke)
        }
    }

    @Command
    fun updateServiceSettings(invoke: Invoke) {
        Log.i("VpnPlugin", "updateServiceSettings called")
        try {
            val args = invoke.parseArgs(UpdateServiceSettingsArgs::class.java)
            val settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // Only fields present in the arguments are written, each in its own edit, and absent
            // fields keep their stored values. For example, a call that sets only allowIpv6 to
            // true changes allow_ipv6 and nothing else.
            args.bypassPrivateNetwork?.let {
                settings.edit().putBoolean(KEY_BYPASS_PRIVATE_NETWORK, it).apply()
            }

            args.accessControlMode?.let {
                settings.edit().putString(KEY_ACCESS_CONTROL_MODE, it).apply()
            }

            args.accessControlPackages?.let {
                settings.edit().putStringSet(KEY_ACCESS_CONTROL_PACKAGES, it.toSet()).apply()
            }

            args.dnsHijacking?.let {
                settings.edit().putBoolean(KEY_DNS_HIJACKING, it).apply()
            }

            args.allowBypass?.let {
                settings.edit().putBoolean(KEY_ALLOW_BYPASS, it).apply()
            }

            args.allowIpv6?.let {
                settings.edit().putBoolean(KEY_ALLOW_IPV6, it).apply()
            }

            args.tunStackMode?.let {
                settings.edit().putString(KEY_TUN_STACK_MODE, it).apply()
            }

            args.dynamicNotification?.let {
                settings.edit().putBoolean(KEY_DYNAMIC_NOTIFICATION, it).apply()
            }

            args.autoConnect?.let {
                settings.edit().putBoolean(KEY_AUTO_CONNECT, it).apply()
            }

            invoke.resolve(JSObject().apply {
                put("success", true)
            })
        } catch (e: Exception) {
            Log.e("VpnPlugin", "Failed to update service settings", e)
            invoke.reject("Failed to update service settings: ${e.message}")
        }
    }

    /**
     * getAccessControlSettings and getServiceSettings repeat these names as string literals, so
     * renaming a constant here also requires changing those reads to keep the stored values
     * visible.
     */
    companion object {
        private const val PREFS_NAME = "x_tunnel_vpn_settings"
        private const val KEY_BYPASS_PRIVATE_NETWORK = "bypass_private_network"
        private const val KEY_ACCESS_CONTROL_MODE = "access_control_mode"
        private const val KEY_ACCESS_CONTROL_PACKAGES = "access_control_packages"
        private const val KEY_DNS_HIJACKING = "dns_hijacking"
        private const val KEY_ALLOW_BYPASS = "allow_bypass"
        private const val KEY_ALLOW_IPV6 = "allow_ipv6"
        private const val KEY_TUN_STACK_MODE = "tun_stack_mode"
        private const val KEY_DYNAMIC_NOTIFICATION = "dynamic_notification"
        private const val KEY_AUTO_CONNECT = "auto_connect"
    }
}
