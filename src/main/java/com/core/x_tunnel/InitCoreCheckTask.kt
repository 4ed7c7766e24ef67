package com.core.x_tunnel

import com.core.x_tunnel.core.Core
import config.checkConfig

/**
 * Helper that initializes Core if needed and validates config.
 */
internal class InitCoreCheckTask(
    private val plugin: VpnPlugin,
) {
    suspend fun run(): String? {
        val context = plugin.activity
        // Core.init is skipped when already done, so this can run on every initCore call.
        if (!Core.isInitialized) {
            Core.init(context)
        }
        return checkConfig(context)
    }
}
