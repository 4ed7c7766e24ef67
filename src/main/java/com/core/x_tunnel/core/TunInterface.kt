package com.core.x_tunnel.core

import callback.ProtectFunction
import callback.ResolverProcess

/** What nativeStartTun is handed: the core calls these, and they forward to the service. */
class TunInterface(
    private val protect: ProtectFunction,
    private val resolverProcess: ResolverProcess,
) {
    /**
     * Plain forwarders; one TunCallback can serve as both objects, since it implements both
     * interfaces.
     */
    fun protect(fd: Int): Boolean = protect.protect(fd)

    fun resolveProcess(protocol: Int, source: String, target: String): String =
        resolverProcess.resolve(protocol, source, target)
}
