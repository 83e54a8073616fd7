// Stand-in for the tunnel device, which Robolectric lacks (its VpnService.Builder builds nothing): shadows,
// registered in robolectric.properties, that record what the code set and, once the connection permission
// is held, give a real descriptor that can be detached for the core, as Android does.
package ai.evlatro.pontis

import android.net.IpPrefix
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers
import java.io.FileDescriptor
import java.io.File
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class TunnelDevice {
    @RealObject private lateinit var builder: VpnService.Builder
    val addresses = ArrayList<String>()
    val routes = ArrayList<String>()
    val excluded = ArrayList<String>()
    val dns = ArrayList<String>()
    val allowed = ArrayList<String>()
    val disallowed = ArrayList<String>()
    var mtu = 0

    /**
     * Addresses and prefixes are recorded unchecked, where Android's builder throws
     * IllegalArgumentException on bad ones.
     */
    private fun add(to: MutableList<String>, item: String): VpnService.Builder { to += item; return builder }

    /** An app that the phone does not have throws NameNotFoundException, as on Android. */
    private fun app(to: MutableList<String>, pkg: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(pkg, 0)
        return add(to, pkg)
    }

    @Implementation protected fun addAddress(address: InetAddress, prefix: Int) = add(addresses, "${address.hostAddress}/$prefix")
    @Implementation protected fun addRoute(address: InetAddress, prefix: Int) = add(routes, "${address.hostAddress}/$prefix")
    @Implementation(minSdk = 33) protected fun excludeRoute(prefix: IpPrefix) = add(excluded, prefix.toString())
    @Implementation protected fun addDnsServer(address: InetAddress) = add(dns, address.hostAddress!!)
    @Implementation protected fun setMtu(mtu: Int): VpnService.Builder { this.mtu = mtu; return builder }
    @Implementation protected fun addAllowedApplication(pkg: String) = app(allowed, pkg)
    /**
     * Android throws UnsupportedOperationException when allowed and disallowed apps are mixed;
     * this shadow records both.
     */
    @Implementation protected fun addDisallowedApplication(pkg: String) = app(disallowed, pkg)

    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        last = this
        val app = RuntimeEnvironment.getApplication()
        if (VpnService.prepare(app) != null) return null
        // A temporary file stands in for the tun interface, so writes to the descriptor land in a
        // plain file and reach no network.
        return ParcelFileDescriptor.open(File.createTempFile("tun", null, app.cacheDir), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The builder that last established a tunnel, or tried to. */
        @JvmStatic var last: TunnelDevice? = null
    }
}

/** The tunnel's descriptor: detachFd hands the open file's own descriptor on, which Java then never closes. */
@Implements(ParcelFileDescriptor::class)
class TunnelDescriptor : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var pfd: ParcelFileDescriptor

    @Implementation
    protected fun detachFd(): Int {
        val fd = fileDescriptor
        detached += fd
        // Detached, as Android marks it: nothing here is left to close.
        ReflectionHelpers.getField<android.util.CloseGuard>(pfd, "mGuard").close()
        ReflectionHelpers.setField(pfd, "mClosed", true)
        return ReflectionHelpers.getField(fd, "fd")
    }

    private companion object {
        val detached = ArrayList<FileDescriptor>()
    }
}
