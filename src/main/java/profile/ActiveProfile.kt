package profile

import java.util.concurrent.atomic.AtomicReference

/** The profile that the last startVpn named. */
object ActiveProfile {
    /**
     * Null until a start names a profile.
     */
    val current = AtomicReference<String?>(null)
}
