/*
 * Stand-in for the TUN device (Robolectric shadow, registered in robolectric.properties).
 * Robolectric's ParcelFileDescriptor keeps the OS descriptor in a RandomAccessFile, and the real
 * detachFd() fails there. This one hands the caller that real descriptor and releases the Java
 * side, which then neither closes it nor lets the collector close it: the core owns it now.
 */
package stubs.tun

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers
import java.io.FileDescriptor

@Implements(ParcelFileDescriptor::class)
class ShadowTunFileDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var parcelFd: ParcelFileDescriptor

    @Implementation
    protected fun detachFd(): Int {
        // Android's detachFd throws IllegalStateException when already closed; this one does not
        // check.
        val descriptor = getFileDescriptor()
        val fd = getFd()
        FileDescriptor::class.java.getDeclaredMethod("unregisterCleanup").apply { isAccessible = true }.invoke(descriptor)
        ReflectionHelpers.setField(descriptor, "fd", -1)
        ReflectionHelpers.setField(parcelFd, "mClosed", true)
        ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField(parcelFd, "mGuard"), "close")
        return fd
    }
}
