package com.core.x_tunnel

import app.vpn.ApiConfig
import org.yaml.snakeyaml.Yaml

/** Reads the core's external-controller address and secret from config.yaml text. */
object ConfigUtil {
    val defaults = ApiConfig(baseUrl = "http://127.0.0.1:9090", secret = null)

    fun parse(content: String): ApiConfig {
        // An empty, scalar or list document counts as an empty map, which gives the defaults.
        val yaml = Yaml().load<Any?>(content) as? Map<*, *> ?: emptyMap<Any, Any>()
        val controller = yaml["external-controller"]?.toString()?.trim()
        val baseUrl = if (controller.isNullOrEmpty()) {
            defaults.baseUrl
        } else {
            val colon = controller.lastIndexOf(':')
            val host = if (colon < 0) controller else controller.substring(0, colon)
            val port = if (colon < 0) "" else controller.substring(colon)
            // An empty host or 0.0.0.0 listens on every interface; the plug-in reaches it locally.
            "http://" + (if (host.isEmpty() || host == "0.0.0.0") "127.0.0.1" else host) + port
        }
        // A blank secret counts as none: "  " gives null.
        val secret = yaml["secret"]?.toString()?.takeIf { it.isNotBlank() } ?: defaults.secret
        return ApiConfig(baseUrl, secret)
    }
}
