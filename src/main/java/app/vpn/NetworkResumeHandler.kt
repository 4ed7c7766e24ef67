/*
 * Waits half a second after the network resumes, then logs completion; any exception is logged as
 * a warning.
 */
package app.vpn

import android.util.Log
import kotlinx.coroutines.delay

class NetworkResumeHandler {
    suspend fun handle() {
        try {
            delay(500)
            Log.i("TunService", "Network resumed handling complete")
        } catch (e: Exception) {
            Log.w("TunService", "Error handling network resume", e)
        }
    }
}
