package com.core.x_tunnel

import com.core.x_tunnel.core.Core

/**
 * Helper that reloads the config via Core.
 */
internal class InitCoreReloadTask {
    /**
     * Returns null on success, otherwise an error message.
     */
    suspend fun run(): String? {
        return Core.reloadConfig()
    }
}
