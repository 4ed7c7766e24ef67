package app.vpn

/** Byte totals reported by the core's /connections endpoint. */
data class TrafficTotals(val upload: Long, val download: Long)
