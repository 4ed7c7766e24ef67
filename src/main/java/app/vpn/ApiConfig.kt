package app.vpn

/** Where the core's external controller listens, and its secret (null when none is set). */
data class ApiConfig(val baseUrl: String, val secret: String?)
