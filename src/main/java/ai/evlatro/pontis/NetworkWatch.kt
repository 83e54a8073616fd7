package ai.evlatro.pontis

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Watches for the default network becoming a different one, and writes each change to the event log. It does not
 * touch the tunnel.
 */
@Suppress("MissingPermission")
class NetworkWatch(private val app: Context) : ConnectivityManager.NetworkCallback() {

    private val cm = app.getSystemService(ConnectivityManager::class.java)
    private var registered = false
    private var stopped = false
    private var current: Network? = null
    private var described: String? = null
    private var baseline = true

    /** Notes the current network and starts listening for changes of the default network. */
    @Synchronized
    fun start() {
        // After stop() the watch never starts again.
        if (cm == null || stopped) return
        try {
            val active = cm.activeNetwork
            current = active
            described = active
                ?.let { cm.getNetworkCapabilities(it) }
                ?.let { describe(it) }
            CrashLog.note(app, "network: ${described ?: "none"}")
            cm.registerDefaultNetworkCallback(this)
            registered = true
        } catch (e: Exception) {
            CrashLog.note(app, "network watch did not start: ${CrashLog.describe(e)}")
        }
    }

    @Synchronized
    fun stop() {
        stopped = true
        if (!registered) return
        registered = false
        try { cm?.unregisterNetworkCallback(this) } catch (_: Exception) {}
    }

    /** What the network is, in some useful detail: onCapabilitiesChanged fires among other things for signal strength. */
    private fun describe(c: NetworkCapabilities): String {
        val kind = when {
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        // A network without NOT_METERED is reported as metered.
        val metered = if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) "yes" else "no"
        return "$kind (metered $metered)"
    }

    @Synchronized
    private fun seen(network: Network, caps: NetworkCapabilities) {
        // Callbacks that arrive after stop() are ignored.
        if (!registered) return
        val after = describe(caps)
        // The first callback after registering usually repeats the network already noted in start(); it is not a
        // change.
        if (baseline) {
            baseline = false
            // If the first callback shows a different network from the one start() noted, it falls
            // through and is logged as a change.
            if (after == described) {
                current = network
                return
            }
        }
        // Signal strength and similar updates describe the same way and are dropped here.
        if (network == current && after == described) return //everything we care about is unchanged
        val before = described
        // After onLost, current is null, so the next network is not marked as another one.
        val moved = current != null && network != current
        current = network
        described = after
        val note = buildString {
            append("network changed: ${before ?: "none"} -> $after")
            // Example: "wifi (metered no) -> wifi (metered no), another network" when the device
            // switches between two Wi-Fi networks.
            if (moved && before == after) append(", another network") //the same kind of network, not the same connection
        }
        CrashLog.note(app, note)
    }

    override fun onAvailable(network: Network) {
        try {
            val caps = cm?.getNetworkCapabilities(network) ?: return
            seen(network, caps)
        } catch (_: Exception) {} // what is asked of the system here can fail, and that must not bring down the app
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        try { seen(network, caps) } catch (_: Exception) {}
    }

    @Synchronized
    override fun onLost(network: Network) {
        try {
            // Losing a network that is not the current default is ignored.
            if (!registered || network != current) return
            current = null
            described = null
            CrashLog.note(app, "network lost")
        } catch (_: Exception) {}
    }
}
