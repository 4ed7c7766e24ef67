/*
 * Tests reading traffic totals from the core's controller, turning them into per-second rates, and
 * formatting bytes for the notification. A local HttpServer on a free port answers at
 * /connections. Before each reply, its handler records the upload rate, download rate and upload
 * total in seen, so each entry shows what the previous sample left in VpnState.
 */
package com.core.x_tunnel

import app.notification.TunNotifications
import app.vpn.ApiConfig
import app.vpn.TrafficStatsUpdater
import app.vpn.TrafficTotals
import app.vpn.TrafficTotalsFetcher
import app.vpn.VpnState
import com.core.x_tunnel.vpn.TunService
import com.sun.net.httpserver.HttpServer
import example.Host
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class TrafficTest {
    private val host = Host()

    /**
     * Answers GET /connections with the queued (status, body) pairs, one per request. Each request
     * comes one second after the last on the clock that SystemClock reads, and the tunnel's state
     * at that moment is kept.
     */
    private val answers = LinkedBlockingQueue<Pair<Int, String>>()
    private val requests = LinkedBlockingQueue<String>()
    private val seen = mutableListOf<List<Long>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/connections") { exchange ->
            seen.add(listOf(VpnState.uploadSpeed.get(), VpnState.downloadSpeed.get(), VpnState.uploadTotal.get()))
            // The shadow clock moves one second per request, so each rate is the plain difference
            // of totals: upload 1000 then 3000 gives 2000.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            // If nothing is queued within two seconds the handler answers 500, so it never waits
            // for ever.
            val (status, body) = answers.poll(2, TimeUnit.SECONDS) ?: (500 to "")
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
            // The header is recorded only once the reply is sent, so each entry marks a finished
            // exchange; the updater test paces itself on these.
            requests.add(exchange.requestHeaders.getFirst("Authorization") ?: "")
        }
        start()
    }
    private val config = ApiConfig("http://127.0.0.1:${server.address.port}/", "s3")

    @After
    fun stop() = server.stop(0)

    private fun fetch(status: Int, body: String): TrafficTotals? {
        answers.add(status to body)
        return runBlocking { TrafficTotalsFetcher(config).getTrafficTotals() }
    }

    @Test
    fun fetcherPrefersCamelCaseKeysAndSendsTheSecret() {
        // uploadTotal 5 wins over upload_total 9, download_total 7 is used when there is no
        // camel-case key, and the secret goes out as a Bearer token.
        assertEquals(TrafficTotals(5, 7), fetch(200, """{"uploadTotal": 5, "upload_total": 9, "download_total": 7}"""))
        assertEquals("Bearer s3", requests.take())
        // Missing keys read as 0, while an error status or a body that isn't JSON gives null.
        assertEquals(TrafficTotals(0, 0), fetch(200, "{}"))
        assertNull(fetch(401, """{"message": "Unauthorized"}"""))
        assertNull(fetch(200, "not json"))
    }

    @Test
    fun updaterRatesStartAtZeroClampDropsAndSpanAFailedFetch() {
        val service = Robolectric.buildService(TunService::class.java).create().get()
        // After the fourth sample, upload has risen 4000 over the two seconds since the last good
        // sample, giving 2000. Download fell from 1000 to 500, which clamps to 0. The failed fetch
        // in between zeroes the rates but keeps the total.
        for ((status, up, down) in listOf(Triple(200, 1000, 1000), Triple(200, 3000, 1000), Triple(500, 0, 0), Triple(200, 7000, 500))) {
            answers.add(status to """{"uploadTotal": $up, "downloadTotal": $down}""")
        }
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch { TrafficStatsUpdater(config, service).run(this) }
        // Waits for five requests: the four queued answers and one more, answered 500, whose
        // handler records the state the fourth sample left.
        repeat(5) { requests.poll(5, TimeUnit.SECONDS) }
        scope.cancel()
        // Before the first sample, then after each: (up rate, down rate, up total).
        assertEquals(
            listOf(listOf(0L, 0L, 0L), listOf(0L, 0L, 1000L), listOf(2000L, 0L, 3000L), listOf(0L, 0L, 3000L), listOf(2000L, 0L, 7000L)),
            seen,
        )
    }

    @Test
    fun notificationsFormatBytesAndSpeedsIn1024Steps() {
        assertEquals("0 B/s", TunNotifications.formatSpeed(0))
        assertEquals("1023 B", TunNotifications.formatBytes(1023))
        assertEquals("1.0 KB", TunNotifications.formatBytes(1024))
        assertEquals("1.5 MB/s", TunNotifications.formatSpeed(1536 * 1024))
        // 2L shl 30 is 2 GiB. 2L shl 40 has no unit above GB, so it shows 2048.0 GB.
        assertEquals("2.0 GB", TunNotifications.formatBytes(2L shl 30))
        assertEquals("2048.0 GB", TunNotifications.formatBytes(2L shl 40))
    }
}
