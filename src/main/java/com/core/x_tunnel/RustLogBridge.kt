package com.core.x_tunnel

import android.util.Log

/** Writes the plug-in's and the core's log lines to the Android log at the level given. */
object RustLogBridge {
    private const val TAG = "RustLog"

    fun log(level: String, message: String) {
        // Matching is exact and case-sensitive, so "ERROR", an unknown level or an empty level
        // logs at INFO.
        val priority = when (level) {
            "error" -> Log.ERROR
            "warn" -> Log.WARN
            "debug" -> Log.DEBUG
            "trace" -> Log.VERBOSE
            else -> Log.INFO
        }
        Log.println(priority, TAG, message)
    }
}
