/*
 * Stand-in for the TUN device (Robolectric shadow, registered in robolectric.properties).
 * Robolectric's Android lacks InetAddress.parseNumericAddress, so the String overloads of
 * addAddress/addRoute/addDnsServer are passed on to the real InetAddress overloads, and the
 * builder's real configuration keeps what was added. An allowed or disallowed app is checked with
 * the app's PackageManager, where the system's package service is out of reach. establish() opens a file-backed descriptor,
 * cache/tun, empty at each start: bytes that the apps' side appends there are what the core reads.
 */
package stubs.tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // Always opens the device, even unprepared; Android's establish returns null when the app
        // is not prepared.
        lastEstablished = builder
        return ParcelFileDescriptor.open(
            device(),
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE,
        )
    }

    companion object {
        /** The builder of the device last established, as the system would hold its settings. */
        @JvmStatic
        var lastEstablished: VpnService.Builder? = null

        /** The file behind the device: the apps' side of the tunnel. */
        @JvmStatic
        fun device() = File(RuntimeEnvironment.getApplication().cacheDir, "tun")
    }
}
