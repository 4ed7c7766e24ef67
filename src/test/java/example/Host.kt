package example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.net.VpnService
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import app.vpn.VpnState
import com.core.x_tunnel.MainActivity
import com.core.x_tunnel.VpnPlugin
import com.core.x_tunnel.core.Core
import com.core.x_tunnel.vpn.TunService
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import stubs.tun.ShadowVpnServiceBuilder

/**
 * Plays Tauri's part, and Android's where Robolectric leaves it to the caller: launches MainActivity,
 * creates VpnPlugin with it, calls its @Command methods, answers the screens they start for a result,
 * and runs the services they start or stop through Robolectric's ServiceController.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val activity: MainActivity
    val plugin: VpnPlugin
    private var service: ServiceController<TunService>? = null
    private var startId = 0
    private var pending: (() -> String?)? = null

    init {
        // A new app process: nothing of an earlier run's core or tunnel state is left.
        Core.stop()
        ReflectionHelpers.setStaticField(Core::class.java, "isInitialized", false)
        VpnState.setError(null)
        VpnState.lastError.set(null)
        VpnState.currentNode.set(null)
        listOf(VpnState.uploadTotal, VpnState.downloadTotal, VpnState.connectedSince).forEach { it.set(0) }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        plugin = VpnPlugin(activity)
    }

    /** Calls a command as Tauri does: its resolved JSON, "rejected: <why>", or null while a screen it started awaits an answer. */
    fun call(command: String, args: String = "{}"): String? {
        var answer: String? = null
        // The callbacks only record the answer; they may run later, after a screen's result or on
        // another thread.
        val invoke = Invoke(args, { answer = it.toString() }, { answer = "rejected: $it" })
        // single throws unless exactly one public @Command method has this name.
        val method = VpnPlugin::class.java.methods.single { it.name == command && it.isAnnotationPresent(Command::class.java) }
        try {
            method.invoke(plugin, invoke)
        } catch (e: InvocationTargetException) {
            answer = "rejected: ${e.cause?.message}"
        }
        pending = { answer }
        return await()
    }

    /** Answers the screen the last command started for a result, as the user would; then that command's answer. */
    fun answer(accepted: Boolean): String? {
        // Skips activities started without a waiting handler; throws NoSuchElementException if no
        // started screen awaits an answer.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.requestCode in activity.resultHandlers }
        if (accepted) {
            // What the system records when the user says yes on these two screens.
            if (started.intent.filterEquals(VpnService.prepare(app))) ShadowVpnService.setPrepareResult(null)
            if (started.intent.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
                shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            }
        }
        shadowOf(activity).callOnActivityResult(
            started.requestCode, if (accepted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null,
        )
        return await()
    }

    /** Lets time pass, for the main looper's clock and for real threads alike. */
    fun pass(millis: Long) {
        // Time moves in 50 ms steps, rounded down: 120 ms passes 100 ms, and under 50 ms passes
        // none.
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            pump()
        }
    }

    /** Sends bytes from the apps' side into the TUN device. */
    fun send(bytes: Int) = ShadowVpnServiceBuilder.device().appendBytes(ByteArray(bytes))

    fun service(): TunService? = service?.get()

    /** The app's process ends: a running service is destroyed. */
    fun close() {
        service?.destroy()
        service = null
    }

    private fun await(): String? {
        // Gives up after 10 seconds of real time with "no answer".
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            pump()
            // A recorded answer is checked before waiting screens, so a command that answered and
            // also started a screen returns its answer.
            pending?.invoke()?.let { return it }
            if (activity.resultHandlers.isNotEmpty()) return null
            Thread.sleep(10)
        }
        return "no answer"
    }

    private fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            // Only the first intent creates TunService; later ones reach the same instance as
            // further start commands.
            val controller = service ?: Robolectric.buildService(TunService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        // A service that stopped itself is destroyed and forgotten, so the next start creates a
        // new one.
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
