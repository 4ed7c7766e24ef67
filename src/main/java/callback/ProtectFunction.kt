package callback

/** Called by the core to keep one of its own sockets out of the tunnel. */
interface ProtectFunction {
    /**
     * In TunCallback this is VpnService.protect's result: true when the socket was protected.
     */
    fun protect(fd: Int): Boolean
}
