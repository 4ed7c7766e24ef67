package app.vpn

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** The tunnel's state, written by TunService and its helpers and read by VpnPlugin.getVpnStatus. */
object VpnState {
    /**
     * Each field is atomic on its own, so a reader can see fields written at different moments.
     */
    val running = AtomicBoolean(false)
    val status = AtomicReference("disconnected")
    val detail = AtomicReference<String?>(null)
    val currentNode = AtomicReference<String?>(null)
    val lastError = AtomicReference<String?>(null)
    val uploadSpeed = AtomicLong(0)
    val downloadSpeed = AtomicLong(0)
    val uploadTotal = AtomicLong(0)
    val downloadTotal = AtomicLong(0)
    val connectedSince = AtomicLong(0)

    /**
     * Puts the tunnel in a stopped state. A null error is a plain stop: the status becomes
     * "disconnected" and an earlier error stays readable in lastError.
     */
    fun setError(error: String?) {
        // Only the running flag, the speeds, the status and (for an error) lastError change;
        // totals, node and connectedSince keep their values.
        running.set(false)
        uploadSpeed.set(0)
        downloadSpeed.set(0)
        if (error != null) lastError.set(error)
        status.set(if (error == null) "disconnected" else "error")
    }

    /**
     * Same as setError, so a null message is a plain stop rather than an error.
     */
    fun fail(message: String?) = setError(message)
}
