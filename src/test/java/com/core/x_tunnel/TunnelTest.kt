/*
 * Runs the tunnel end to end under Robolectric. startVpn goes through the plug-in, the consent
 * dialog, the service and the core. The tests then check status, stop, toggle, traffic, network
 * callbacks, revoke, routes and the per-app filter. until polls a condition up to 100 times, with
 * host.pass(50) between tries, so checks can wait for steps done off the calling thread. It does
 * not fail by itself; the assertions after it do. Each test closes host.
 */
package com.core.x_tunnel

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.VpnService
import app.vpn.VpnState
import com.core.x_tunnel.core.Core
import com.core.x_tunnel.vpn.TunService
import example.Host
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import settings.SettingsHolder
import stubs.tun.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val host = Host()
    /**
     * A ServerSocket on port 0 picks a port that was free a moment ago, which config uses for the
     * controller address.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val config = "external-controller: 127.0.0.1:$port\nsecret: s3\n"

    @After
    fun end() = host.close()

    private fun status() = JSONObject(host.call("getVpnStatus")!!)

    private fun until(done: () -> Boolean) = repeat(100) { if (!done()) host.pass(50) }

    /** Connected is published before the start's last steps; the traffic monitor is the last. */
    private fun awaitStarted(): JSONObject {
        until { host.service()?.job != null }
        return status()
    }

    private fun startVpn(args: JSONObject = JSONObject().put("configContent", config).put("nodeName", "Tokyo 01")): JSONObject {
        // host.call answers at once when consent is already there; otherwise it gives null and the
        // dialog is accepted.
        val result = JSONObject(host.call("startVpn", args.toString()) ?: host.answer(accepted = true)!!)
        assertTrue(result.getBoolean("success"))
        return awaitStarted()
    }

    /**
     * commit writes at once, so the next start reads the new value.
     */
    private fun setting(key: String, value: Boolean) = SettingsHolder(host.app).prefs.edit().putBoolean(key, value).commit()

    @Test
    fun startVpnConnectsAndGetVpnStatusReportsIt() {
        val status = startVpn()
        assertTrue(status.getBoolean("running"))
        assertEquals("connected", status.getString("status"))
        assertEquals("Tokyo 01", status.getString("currentNode"))
        assertTrue(status.getLong("startTime") > 0)
        assertTrue(status.isNull("lastError"))
        assertTrue(Core.isRunning)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val config: Any = ReflectionHelpers.getField(ShadowVpnServiceBuilder.lastEstablished, "mConfig")
        assertEquals(listOf("172.19.0.2"), ReflectionHelpers.getField<List<String>>(config, "dnsServers"))
        assertTrue(ReflectionHelpers.getField(config, "allowBypass"))
        // The notification that startForeground took carries the state text, not speeds.
        assertEquals("Connecting...", shadowOf(host.service()).lastForegroundNotification.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun startVpnIsRefusedWithoutConsentOrWithABadConfig() {
        assertNull(host.call("startVpn", JSONObject().put("configContent", config).toString()))
        assertEquals("VPN permission denied by user", JSONObject(host.answer(accepted = false)!!).getString("message"))

        // An unclosed YAML flow sequence fails before any service exists, so nothing runs
        // afterwards.
        assertNull(host.call("startVpn", JSONObject().put("configContent", "secret: [unclosed").toString()))
        assertFalse(JSONObject(host.answer(accepted = true)!!).getBoolean("success"))
        assertNull(host.service())
        assertFalse(VpnState.running.get())
    }

    @Test
    fun aStartWithoutAnyConfigFailsInTheServiceAndStopsIt() {
        // Here there is neither configContent nor configPath, and no file. After consent the
        // service still starts, but the core fails to load. The service records the error under
        // the Failed to load config prefix that CoreSetup uses, then stops itself.
        assertNull(host.call("startVpn"))
        host.answer(accepted = true)
        until { VpnState.lastError.get() != null && host.service() == null }
        val status = status()
        assertFalse(status.getBoolean("running"))
        assertTrue(status.getString("lastError").startsWith("Failed to load config: open "))
        assertNull(host.service())
    }

    @Test
    fun stopVpnStopsTheTunnelAndTheCore() {
        startVpn()
        assertTrue(JSONObject(host.call("stopVpn")!!).getBoolean("success"))
        val status = status()
        assertFalse(status.getBoolean("running"))
        assertEquals("disconnected", status.getString("status"))
        assertFalse(Core.isRunning)
        assertNull(host.service())
    }

    @Test
    fun toggleVpnStopsARunningTunnelAndStartsItAgain() {
        startVpn()
        // A toggle on a running tunnel stops it at once; the next toggle starts it again, and
        // awaitStarted waits for that.
        assertEquals("VPN service stopping", JSONObject(host.call("toggleVpn")!!).getString("message"))
        assertFalse(status().getBoolean("running"))
        assertEquals("VPN service starting", JSONObject(host.call("toggleVpn")!!).getString("message"))
        assertTrue(awaitStarted().getBoolean("running"))
    }

    @Test
    fun trafficStatsFollowTheBytesSentIntoTheTunnel() {
        startVpn()
        // The first sample has no earlier total, so its rate is 0; the 4096 bytes are sent only
        // after it.
        host.pass(1200) // the first sample, which has no rate yet
        host.send(4096)
        val notifications = shadowOf(host.app.getSystemService(android.app.NotificationManager::class.java))
        fun totals() = notifications.getNotification(TunService.NOTIFICATION_ID)?.extras?.getCharSequence("android.subText")?.toString()
        // The updater posts the notification after it sets the state: a new one marks a whole sample.
        until { totals() != null && totals() != "Total ↑ 0 B  ↓ 0 B" }
        val status = status()
        assertEquals(4096, status.getLong("totalUpload"))
        assertEquals(0, status.getLong("totalDownload"))
        assertTrue(status.getLong("uploadSpeed") > 0)
        // 4096 bytes is exactly 4.0 KB in 1024 steps.
        assertEquals("Total ↑ 4.0 KB  ↓ 0 B", totals())
    }

    @Test
    fun networkChangesAfterTheFirstAreHandledAndRevokeStopsTheTunnel() {
        startVpn()
        val cm = host.app.getSystemService(ConnectivityManager::class.java)
        val watcher = shadowOf(cm).networkCallbacks.single()
        ShadowLog.clear()
        // The first onAvailable is taken as the network already there. Only the second runs the
        // resume handler, so the line is logged once.
        watcher.onAvailable(ShadowNetwork.newInstance(1))
        watcher.onAvailable(ShadowNetwork.newInstance(1))
        host.pass(700)
        assertEquals(1, ShadowLog.getLogsForTag("TunService").count { it.msg == "Network resumed handling complete" })

        // A revoke stops the tunnel and the core, keeps the reason in lastError and unregisters
        // the network callback.
        host.service()!!.onRevoke()
        host.pass(100)
        val status = status()
        assertFalse(status.getBoolean("running"))
        assertEquals("VPN permission revoked", status.getString("lastError"))
        assertFalse(Core.isRunning)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun routesFollowBypassPrivateNetworkAndIpv6() {
        // Turns "ip/bits" strings into IpPrefix values.
        fun prefixes(vararg routes: String) = routes.map { it.split("/").let { (ip, bits) -> IpPrefix(InetAddress.getByName(ip), bits.toInt()) } }
        fun routes(): List<IpPrefix> {
            // Each call starts and stops the tunnel, so lastEstablished holds the routes that this
            // start built from the current settings.
            startVpn()
            host.call("stopVpn")
            return ShadowVpnServiceBuilder.lastEstablished!!.routes().map { it.destination }
        }
        val bypassing = routes()
        assertTrue(bypassing.containsAll(prefixes("1.0.0.0/8", "100.128.0.0/9", "172.19.0.2/32", "192.0.0.0/9", "223.0.0.0/8")))
        assertTrue(bypassing.none { it in prefixes("10.0.0.0/8", "127.0.0.0/8", "192.168.0.0/16", "0.0.0.0/0", "2000::/3") })

        setting("allow_ipv6", true)
        // allow_ipv6 adds global unicast 2000::/3 and the tunnel's IPv6 address.
        assertTrue(routes().containsAll(prefixes("2000::/3", "fdfe:dcba:9876::2/128")))

        setting("bypass_private_network", false)
        // Without the bypass only the two default routes remain; ::/0 is there because allow_ipv6
        // is still set from the step before.
        assertEquals(prefixes("0.0.0.0/0", "::/0"), routes())
    }

    @Test
    fun appFilterFollowsTheAccessControlMode() {
        // The service is created but never started, and applyAppFilter is called on a fresh
        // Builder each time.
        val service = Robolectric.buildService(com.core.x_tunnel.vpn.TunService::class.java).create().get()
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.browser"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.browser" }
        })
        fun filter(mode: String): List<String>? {
            host.call("setAccessControlMode", """{"mode": "$mode"}""")
            host.call("setAccessControlPackages", """{"packages": ["com.example.browser", "com.core.x_tunnel", "not.installed"]}""")
            val builder = service.Builder()
            service.applyAppFilter(builder, SettingsHolder(service))
            val config: Any = ReflectionHelpers.getField(builder, "mConfig")
            return ReflectionHelpers.getField(config, if (mode == "deny_selected") "disallowedApplications" else "allowedApplications")
        }
        // accept_all sets no allowed list. accept_selected keeps installed packages, including the
        // app's own, and drops not.installed. deny_selected also leaves out the app's own package.
        assertNull(filter("accept_all"))
        assertEquals(setOf("com.example.browser", "com.core.x_tunnel"), filter("accept_selected")!!.toSet())
        assertEquals(listOf("com.example.browser"), filter("deny_selected"))
    }
}
