package config

import android.content.Context
import com.core.x_tunnel.ConfigUtil
import java.io.File

/** Null when files/mihomo/config.yaml exists and parses, else the reason it can't be used. */
fun checkConfig(context: Context): String? {
    val file = File(File(context.filesDir, "mihomo"), "config.yaml")
    if (!file.isFile) return "Config not found: ${file.absolutePath}"
    // Only parsing is checked and its result is discarded; any exception becomes the returned
    // message.
    return try {
        ConfigUtil.parse(file.readText())
        null
    } catch (e: Exception) {
        "Invalid config: ${e.message}"
    }
}
