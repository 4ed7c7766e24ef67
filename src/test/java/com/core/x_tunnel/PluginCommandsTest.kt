/*
 * Checks the plug-in's commands end to end under Robolectric. Each test sends a command name and
 * JSON arguments through Host, then checks the JSON reply along with the files, preferences,
 * started activities and package lists the command touches. Commands that need the user first give
 * null from host.call; host.answer then settles the dialog and returns the reply, and a later call
 * may answer at once. call wraps the reply in a JSONObject, so it only fits commands that reply
 * straight away.
 */
package com.core.x_tunnel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import example.Host
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginCommandsTest {
    private val host = Host()

    /**
     * The !! fails the test with a NullPointerException if the command waits for the user instead
     * of replying.
     */
    private fun call(command: String, args: String = "{}") = JSONObject(host.call(command, args)!!)

    private fun setConfig(content: String) = call("setConfig", JSONObject().put("content", content).toString())

    @Test
    fun setConfigWritesTheFileAndStoresTheControllerAndRefusesBlankContent() {
        val result = setConfig("external-controller: 0.0.0.0:9097\nsecret: s3\n")
        assertTrue(result.getBoolean("success"))
        assertEquals("external-controller: 0.0.0.0:9097\nsecret: s3\n", File(result.getString("path")).readText())
        val prefs = host.app.getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)
        assertEquals("http://127.0.0.1:9097", prefs.getString("api_base_url", null))
        assertEquals("s3", prefs.getString("api_secret", null))

        // Whitespace-only content counts as empty and is refused.
        val blank = setConfig("  \n")
        assertFalse(blank.getBoolean("success"))
        assertEquals("Config content is empty", blank.getString("message"))
    }

    @Test
    fun configUtilReadsTheControllerAddressAndSecret() {
        // There is no external-controller, and the secret of two spaces is dropped by takeIf
        // isNotBlank, so the result equals the defaults exactly.
        assertEquals(ConfigUtil.defaults, ConfigUtil.parse("mixed-port: 7890\nsecret: \"  \"\n"))
        // ':9090' splits at its last colon into an empty host and :9090, and the empty host
        // becomes 127.0.0.1.
        assertEquals("http://127.0.0.1:9090", ConfigUtil.parse("external-controller: ':9090'").baseUrl)
        assertEquals("http://192.168.1.5:9091", ConfigUtil.parse("external-controller: 192.168.1.5:9091").baseUrl)
        assertEquals("abc", ConfigUtil.parse("secret: abc").secret)
    }

    @Test
    fun initCoreLoadsTheConfigAndReloadConfigReportsAMissingFile() {
        val path = setConfig("external-controller: 127.0.0.1:9090\n").getString("path")
        // initCore reads the file that setConfig just wrote.
        val init = call("initCore")
        assertTrue(init.getBoolean("success"))
        assertEquals("Core initialized and config loaded", init.getString("message"))
        assertTrue(call("reloadConfig").getBoolean("success"))

        // Removing the file after a good load makes the next reloadConfig fail with a message
        // naming config.yaml.
        File(path).delete()
        val reload = call("reloadConfig")
        assertFalse(reload.getBoolean("success"))
        assertTrue(reload.getString("message").contains("config.yaml"))
    }

    @Test
    fun updateServiceSettingsWritesOnlyTheFieldsGiven() {
        // Each update names only some fields, so the second must not reset the first's allowIpv6
        // or tunStackMode. Fields never written report their defaults: here allowBypass true,
        // accept_all and no packages.
        call("updateServiceSettings", """{"allowIpv6": true, "tunStackMode": "system"}""")
        call("updateServiceSettings", """{"bypassPrivateNetwork": false}""")
        val settings = call("getServiceSettings")
        assertTrue(settings.getBoolean("allowIpv6"))
        assertEquals("system", settings.getString("tunStackMode"))
        assertFalse(settings.getBoolean("bypassPrivateNetwork"))
        assertTrue(settings.getBoolean("allowBypass"))
        assertEquals("accept_all", settings.getString("accessControlMode"))
        assertEquals(0, settings.getJSONArray("accessControlPackages").length())
    }

    @Test
    fun accessControlSettingsRoundTrip() {
        call("setAccessControlMode", """{"mode": "accept_selected"}""")
        // The duplicate a.b is stored once, so two packages come back in no fixed order; hence the
        // set comparison.
        call("setAccessControlPackages", """{"packages": ["a.b", "a.b", "c.d"]}""")
        val settings = call("getAccessControlSettings")
        assertEquals("accept_selected", settings.getString("mode"))
        assertEquals(setOf("a.b", "c.d"), (0 until 2).map { settings.getJSONArray("packages").getString(it) }.toSet())
        assertEquals(2, settings.getJSONArray("packages").length())
        // With no arguments the lateinit mode is never set, and the command is rejected rather
        // than answered.
        assertTrue(host.call("setAccessControlMode")!!.startsWith("rejected: Failed to set access control mode"))
    }

    @Test
    fun vpnPermissionIsGrantedOnlyWhenTheUserAccepts() {
        // requestVpnPermission gives null while the consent dialog is up. Refusing answers granted
        // false and leaves the check false. Accepting grants the permission, and after that a
        // request answers granted at once.
        assertFalse(call("checkVpnPermission").getBoolean("value"))
        assertNull(host.call("requestVpnPermission"))
        assertFalse(JSONObject(host.answer(accepted = false)!!).getBoolean("granted"))
        assertNull(host.call("requestVpnPermission"))
        assertTrue(JSONObject(host.answer(accepted = true)!!).getBoolean("granted"))
        assertTrue(call("checkVpnPermission").getBoolean("value"))
        assertTrue(call("requestVpnPermission").getBoolean("granted"))
    }

    @Test
    fun batteryOptimizationIsAskedForAndCheckedAgain() {
        // Battery optimization follows the same flow: once exempted, a new request answers
        // straight away with a message instead of asking.
        assertFalse(call("checkBatteryOptimization").getBoolean("value"))
        assertNull(host.call("requestBatteryOptimization"))
        assertFalse(JSONObject(host.answer(accepted = false)!!).getBoolean("success"))
        assertNull(host.call("requestBatteryOptimization"))
        assertTrue(JSONObject(host.answer(accepted = true)!!).getBoolean("success"))
        assertTrue(call("checkBatteryOptimization").getBoolean("value"))
        assertEquals("Battery optimization already disabled or not supported", call("requestBatteryOptimization").getString("message"))
    }

    @Test
    fun notificationPermissionAndSettings() {
        assertFalse(call("checkNotificationPermission").getBoolean("value"))
        // Granting POST_NOTIFICATIONS on the shadow application is enough to flip the check.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(call("checkNotificationPermission").getBoolean("value"))
        assertTrue(call("openNotificationSettings").getBoolean("success"))
        val opened = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals("com.core.x_tunnel", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun installedAppsLeaveOutSystemApps() {
        // Installs a package through the shadow package manager. FLAG_SYSTEM marks the one the
        // list must leave out, and nonLocalizedLabel becomes the label.
        fun install(name: String, flags: Int) = shadowOf(host.app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags; nonLocalizedLabel = "Label $name" }
        })
        install("com.example.browser", 0)
        install("com.android.system", ApplicationInfo.FLAG_SYSTEM)
        val apps = call("getInstalledApps").getJSONArray("apps")
        assertEquals(1, apps.length())
        assertEquals("com.example.browser", apps.getJSONObject(0).getString("packageName"))
        assertEquals("Label com.example.browser", apps.getJSONObject(0).getString("label"))
    }

    @Test
    fun platformInfo() {
        val info = call("getPlatformInfo")
        assertEquals("android", info.getString("platformType"))
        // 35 is the SDK level these tests run at.
        assertEquals(35, info.getInt("sdkVersion"))
        assertFalse(info.getBoolean("isTv"))
    }

    @Test
    fun filesAreSharedAndOpenedThroughTheFileProvider() {
        // shareFile opens a chooser around a send intent. Its stream is a content uri from the
        // app's file provider, and its subject is Share File when no title is given.
        // openFileInExplorer views that same uri, and a missing file is refused.
        val file = File(host.app.filesDir, "logs.zip").apply { writeText("zip") }
        val args = JSONObject().put("path", file.path).toString()
        assertTrue(call("shareFile", args).getBoolean("success"))
        val chooser = shadowOf(host.app).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.core.x_tunnel.fileprovider", uri.authority)
        assertEquals("Share File", shared.getStringExtra(Intent.EXTRA_SUBJECT))

        assertTrue(call("openFileInExplorer", args).getBoolean("success"))
        assertEquals(uri, shadowOf(host.app).nextStartedActivity.data)

        val missing = call("openFileInExplorer", """{"path": "${host.app.filesDir}/none.zip"}""")
        assertFalse(missing.getBoolean("success"))
        assertTrue(missing.getString("message").startsWith("File not found"))
    }
}
