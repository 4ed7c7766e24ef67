/*
 * Runs the VPN as a foreground service: onCreate posts a connecting notification, onStartCommand
 * hands start work to VpnStarter on a background coroutine, and stopVpn and onDestroy take it
 * down. The public helpers for the TUN device, app filter, wake lock, network callback and traffic
 * monitor build or attach what a running tunnel uses, keeping what must be undone in the fields
 * job, wakeLock and networkCallback. The service is itself a CoroutineScope on
 * Dispatchers.Default, so the coroutines it launches are cancelled together when onDestroy calls
 * cancel(). Tunnel settings come from SettingsHolder, while the traffic monitor opens the PREFS
 * file directly.
 */
package com.core.x_tunnel.vpn

import settings.SettingsHolder

import channel.ChannelLog

import compat.VpnCompat

import notification.NotificationHelper

import config.ApiConfigParser

import app.vpn.ApiConfig
import app.vpn.NetworkWatcher
import app.vpn.TrafficStatsUpdater
import app.vpn.VpnStarter
import app.vpn.VpnState

import androidx.core.app.NotificationCompat

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log

import com.core.x_tunnel.MainActivity
import com.core.x_tunnel.R
import com.core.x_tunnel.core.Core

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Android VPN 前台服务
 *
 * 使用 Android VpnService API 建立 TUN 虚拟网卡隧道。
 */
class TunService : VpnService(), CoroutineScope by CoroutineScope(Dispatchers.Default) {

    /**
     * Coroutine of the traffic monitor started by startTrafficMonitor; stopVpn cancels and clears
     * it.
     */
    var job: Job? = null
    /**
     * Created on demand by acquireWakeLock and released by stopVpn or onDestroy.
     */
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set by registerNetworkCallback and cleared by unregisterNetworkCallback; a non-null value
     * blocks a second registration.
     */
    var networkCallback: NetworkWatcher? = null
    var firstStart = true

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "TunService onCreate")
        // An instance created while VpnState already reports running stops itself and returns
        // before calling startForeground.
        if (VpnState.running.get()) {
            Log.w(TAG, "Service already running, stopping...")
            stopSelf()
            return
        }
        // The channel is set up before the notification that uses it is posted; on Android 14 and
        // up the foreground call goes through VpnCompat.
        createNotificationChannel()
        val notification = createLoadingNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            VpnCompat.startForegroundApi34(this, notification)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }
    /**
     * 加载中通知 — 显示 App 名称 + status，无按钮
     */
    private fun createLoadingNotification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and up; tapping the
        // notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val appName = applicationInfo.loadLabel(packageManager).toString()

        // Uses channel id x_tunnel_vpn; onCreate runs createNotificationChannel first so a channel
        // is in place.
        val builder = NotificationCompat.Builder(this, "x_tunnel_vpn")
            .setContentTitle(appName)
            .setContentText("Connecting...")
            .setSmallIcon(R.drawable.ic_vpn)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(pendingIntent)

        // On Android 12 and up this asks the system to show the foreground notification at once
        // instead of deferring it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        }

        val notification = builder.build()
        Log.i("NotificationHelper", "Built loading notification")
        return notification
    }
    private fun createNotificationChannel() {
        // Channels only exist from Android 8; on older versions the notification is built without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            Log.i("NotificationHelper", "Notifications enabled: ${manager?.areNotificationsEnabled() ?: false}")
            // If the NotificationManager is null, existing is null and a channel is still built,
            // but the safe call skips createNotificationChannel.
            val existing = manager?.let { NotificationHelper.findChannel(it) }
            if (existing == null) {
                Log.i("NotificationHelper", "Creating notification channel: x_tunnel_vpn")
                val appName = applicationInfo.loadLabel(packageManager).toString()
                // All channel settings are applied before createNotificationChannel, because once
                // a channel is created the system keeps most of its settings, such as importance,
                // fixed.
                ChannelLog.prepare()
                val channel = NotificationHelper.newChannel()
                channel.description = "$appName VPN service notification"
                NotificationHelper.applyChannel(channel)
                NotificationHelper.registerChannel(channel)
                manager?.createNotificationChannel(channel)
            } else {
                Log.i("NotificationHelper", "Notification channel already exists, importance: ${existing.importance}")
            }
        }
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "TunService onStartCommand: ${intent?.action}")

        // A null action also starts the tunnel: when the system restarts a START_STICKY service
        // the intent can be null, and configPath is then null too.
        when (intent?.action) {
            ACTION_STOP -> {
                stopVpn()
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_START, null -> {
                // 配置路径通过 Intent 传递
                val configPath = intent?.getStringExtra(EXTRA_CONFIG_PATH)
                // Start work runs on Dispatchers.Default in the service scope, so onStartCommand
                // returns at once and a later cancel() stops it.
                launch {
                    VpnStarter(this@TunService, configPath).start()
                }
                return START_STICKY
            }
        }
        return START_STICKY
    }
    /**
     * 停止 VPN
     */
    fun stopVpn() {
        Log.i(TAG, "Stopping VPN...")

        // Every step tolerates an already stopped state: job and callback may be null, Core.stop
        // returns early when not running, and the wake lock is released only if held, so a second
        // call, as from ACTION_STOP followed by onDestroy, repeats no teardown.
        job?.cancel()
        job = null

        unregisterNetworkCallback()

        VpnState.setError(null)

        Core.stop()

        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
            Log.i(TAG, "WakeLock released")
        }
        wakeLock = null

        Log.i(TAG, "VPN stopped")
    }

    override fun onDestroy() {
        Log.i(TAG, "TunService onDestroy")
        unregisterNetworkCallback()
        stopVpn()
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
            Log.i(TAG, "WakeLock released")
        }
        wakeLock = null
        // Cancels the service's own scope, ending any VpnStarter or traffic monitor coroutine
        // still running; coroutines launched afterwards will not run.
        cancel()
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.w(TAG, "VPN permission revoked")
        VpnState.setError("VPN permission revoked")
        // stopSelf leads to onDestroy, which tears the tunnel down.
        stopSelf()
    }

    /**
     * 获取 WakeLock，保持 CPU 运行
     */
    fun acquireWakeLock() {
        // The lock is not reference-counted, so repeated acquires with no timeout are undone by
        // one release; the isHeld check skips acquiring a lock already held.
        if (wakeLock == null) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "x-tunnel:vpn")
            lock.setReferenceCounted(false)
            wakeLock = lock
        }
        val lock = wakeLock
        if (lock != null && !lock.isHeld) {
            lock.acquire()
            Log.i(TAG, "WakeLock acquired")
        }
    }

    /**
     * 建立 TUN 虚拟网卡
     */
    fun establishTun(): ParcelFileDescriptor? {
        val settings = SettingsHolder(this)
        val prefs = settings.prefs
        try {
            val builder = Builder()
                .addAddress("172.19.0.1", 30)
                .apply {
                    if (prefs.getBoolean("allow_ipv6", false)) {
                        addAddress("fdfe:dcba:9876::1", 126)
                    }
                }
                .apply {
                    if (prefs.getBoolean("bypass_private_network", true)) {
                        addRoutes(this, prefs.getBoolean("allow_ipv6", false))
                        addRoute("172.19.0.2", 32)
                        if (prefs.getBoolean("allow_ipv6", false)) {
                            addRoute("fdfe:dcba:9876::2", 128)
                        }
                    } else {
                        addRoute("0.0.0.0", 0)
                        if (prefs.getBoolean("allow_ipv6", false)) {
                            addRoute("::", 0)
                        }
                    }
                }
                .apply { applyAppFilter(this, settings) }
                .setMtu(9000)
                .setBlocking(false)
                .setSession("x-tunnel")
                .addDnsServer("172.19.0.2")
                .apply {
                    if (prefs.getBoolean("allow_ipv6", false)) {
                        addDnsServer("fdfe:dcba:9876::2")
                    }
                }

            // allow_bypass defaults to true, letting apps opt out of the VPN.
            if (prefs.getBoolean("allow_bypass", true)) {
                builder.allowBypass()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VpnCompat.applyApi29(builder)
            }

            // establish returns null when the app has not been prepared for VPN use; any builder
            // exception is logged and also yields null, so callers treat null as failure.
            return builder.establish()

        } catch (e: Exception) {
            Log.e(TAG, "Failed to establish TUN device", e)
            return null
        }
    }

    /**
     * 按访问控制模式设置走 VPN 或绕过 VPN 的应用。
     */
    fun applyAppFilter(builder: Builder, settings: SettingsHolder) {
        val prefs = settings.prefs
        val accessControlMode = prefs.getString(
            "access_control_mode",
            "accept_all"
        ) ?: "accept_all"

        // VpnService.Builder does not accept allowed and disallowed apps together, so each mode
        // uses only one; an unknown mode string adds neither, like accept_all.
        when (accessControlMode) {
            "accept_all" -> { // 所有 APP 走 VPN
            }
            "accept_selected" -> { // 仅所选 APP（及自身）走 VPN
                val selected = prefs.getStringSet(
                    "access_control_packages",
                    emptySet()
                ) ?: emptySet()
                // Adding itself keeps the app's own traffic in the tunnel, so an empty selection
                // routes only this package; runCatching skips packages that are not installed.
                val selfPkg = packageName
                (selected + selfPkg).forEach { pkg ->
                    runCatching {
                        builder.addAllowedApplication(pkg)
                    }
                }
            }
            "deny_selected" -> { // 所选 APP（自身除外）绕过 VPN
                val selected = prefs.getStringSet(
                    "access_control_packages",
                    emptySet()
                ) ?: emptySet()
                val selfPkg = packageName

                // The app itself is never excluded, even if selected.
                selected.filter { it != selfPkg }
                    .forEach { pkg ->
                        runCatching {
                            builder.addDisallowedApplication(pkg)
                        }
                    }
            }
        }
    }

    /** 注册网络变化回调 */
    fun registerNetworkCallback() {
        if (networkCallback != null) return
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = NetworkWatcher(this)
        networkCallback = callback
        // NetworkWatcher is notified about networks that have internet capability.
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            callback
        )
        Log.i(TAG, "Network callback registered")
    }

    fun unregisterNetworkCallback() {
        val callback = networkCallback
        if (callback != null) {
            try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // A failed unregister is logged and the field is still cleared below, so a later
                // registerNetworkCallback can proceed.
                cm.unregisterNetworkCallback(callback)
                Log.i(TAG, "Network callback unregistered")
            } catch (e: Exception) { Log.w(TAG, "Failed to unregister network callback", e) }
        }
        networkCallback = null
    }

    fun startTrafficMonitor() {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // dynamic_notification defaults to true; when false, no job is started and job keeps its
        // previous value.
        if (!prefs.getBoolean("dynamic_notification", true)) {
            Log.i(TAG, "Dynamic notification disabled, skipping traffic monitor")
            return
        }
        Log.i(TAG, "Starting traffic monitor...")
        var configPath = prefs.getString("last_config_path", null)
        // A missing or stale last_config_path falls back to filesDir/mihomo/config.yaml, the same
        // home directory Core.init uses.
        if (configPath == null || !File(configPath).exists()) {
            val home = File(filesDir, "mihomo")
            if (!home.exists()) home.mkdirs()
            configPath = File(home, "config.yaml").absolutePath
        }
        val configResult = ApiConfigParser.parse(File(configPath))
        val baseUrl = configResult.baseUrl
        val secret = configResult.secret
        if (baseUrl != (prefs.getString("api_base_url", "http://127.0.0.1:9090") ?: "http://127.0.0.1:9090")) {
            prefs.edit().putString("api_base_url", baseUrl).apply()
        }
        if (secret != prefs.getString("api_secret", null)) {
            prefs.edit().putString("api_secret", secret).apply()
        }
        val config = ApiConfig(
            baseUrl = prefs.getString("api_base_url", "http://127.0.0.1:9090") ?: "http://127.0.0.1:9090",
            secret = prefs.getString("api_secret", null)
        )
        // The updater runs in the service scope and is handed the new coroutine's scope; stopVpn
        // cancels it through job.
        job = launch { TrafficStatsUpdater(config, this@TunService).run(this) }
    }

    companion object {
        const val DEFAULT_FLAGS = 0

        private const val TAG = "TunService"
        private const val PREFS = "x_tunnel_vpn_settings"
        /**
         * Id passed to startForeground in onCreate.
         */
        const val NOTIFICATION_ID = 1
        private const val ACTION_START = "com.core.x_tunnel.action.START"
        private const val ACTION_STOP = "com.core.x_tunnel.action.STOP"
        private const val EXTRA_CONFIG_PATH = "config_path"

        @JvmStatic
        fun addRoutes(builder: Builder, allowIpv6: Boolean) {
            var i = 1
            while (i < 10) {
                builder.addRoute("$i.0.0.0", 8)
                i++
            }
            i = 11
            while (i < 100) {
                builder.addRoute("$i.0.0.0", 8)
                i++
            }
            builder.addRoute("100.0.0.0", 10)
            builder.addRoute("100.128.0.0", 9)
            i = 101
            while (i < 127) {
                builder.addRoute("$i.0.0.0", 8)
                i++
            }
            i = 128
            while (i < 169) {
                builder.addRoute("$i.0.0.0", 8)
                i++
            }
            builder.addRoute("169.0.0.0", 9)
            builder.addRoute("169.128.0.0", 10)
            builder.addRoute("169.192.0.0", 11)
            builder.addRoute("169.224.0.0", 12)
            builder.addRoute("169.240.0.0", 13)
            builder.addRoute("169.248.0.0", 14)
            builder.addRoute("169.252.0.0", 15)
            i = 170
            while (i < 172) {
                builder.addRoute("$i.0.0.0", 8)
                i++
            }
            builder.addRoute("172.0.0.0", 12)
            builder.addRoute("172.32.0.0", 11)
            builder.addRoute("172.64.0.0", 10)
            builder.addRoute("172.128.0.0", 9)
            i = 173
            while (i < 192) {
                builder.addRoute("$i.0.0.0", 8)
                i++
            }
            builder.addRoute("192.0.0.0", 9)
            builder.addRoute("192.128.0.0", 11)
            builder.addRoute("192.160.0.0", 13)
            builder.addRoute("192.169.0.0", 16)
            builder.addRoute("192.170.0.0", 15)
            builder.addRoute("192.172.0.0", 14)
            builder.addRoute("192.176.0.0", 12)
            builder.addRoute("192.192.0.0", 10)
            i = 193
            while (i < 224) {
                builder.addRoute("$i.0.0.0", 8)
                i++
            }
            if (allowIpv6) {
                builder.addRoute("2000::", 3)
            }
        }
    }
}
