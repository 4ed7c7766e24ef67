/*
 * Fetches cumulative upload and download byte totals from an HTTP API. It sends a GET to the
 * configured base URL and parses the JSON reply into TrafficTotals. It returns null, after
 * logging, on a non-2xx status or any exception.
 */
package app.vpn

import android.util.Log
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class TrafficTotalsFetcher(private val config: ApiConfig) {
    suspend fun getTrafficTotals(): TrafficTotals? {
        // Read the upload/download totals reported by the /connections endpoint
        val token = config.secret
        return try {
            val url = URL("${config.baseUrl.trimEnd('/')}/connections")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3000
                readTimeout = 3000
                // The bearer header is only sent when a non-blank secret is configured.
                if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
            }

            val responseCode = conn.responseCode
            // errorStream can be null for error replies, in which case the body falls back to an
            // empty string.
            val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""

            if (responseCode !in 200..299) {
                Log.w("MihomoApiClient", "getTrafficTotals failed: $responseCode $body")
                return null
            }

            val json = JSONObject(body)
            // The camelCase key wins when present, otherwise the snake_case key, otherwise 0.
            val uploadTotal = json.optLong("uploadTotal", json.optLong("upload_total", 0))
            val downloadTotal = json.optLong("downloadTotal", json.optLong("download_total", 0))

            TrafficTotals(uploadTotal, downloadTotal)
        } catch (e: Exception) {
            Log.w("MihomoApiClient", "getTrafficTotals error", e)
            null
        }
    }
}
