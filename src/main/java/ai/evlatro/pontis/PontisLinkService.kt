/*
 * Hosts the tunnel that the core asks for. onCreate installs crash logging, starts a NetworkWatch,
 * publishes the instance as running under the shared lock and starts the core, then reconnects on
 * a worker thread if a connection is still wanted. The companion object is what the core calls:
 * establish gets the running service through service() and turns the core's address, DNS, bypass
 * and app lists into a tunnel whose descriptor the core takes over. stop, connectedNow and
 * nodeSwitched only log and notify, through the service or else the app context.
 */
package ai.evlatro.pontis

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.IpPrefix
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.net.InetAddress

/** The connection service, in the app's ":link" process: starts the core and builds the tunnel that it asks for. */
class PontisLinkService : VpnService() {
    private var watch: NetworkWatch? = null

    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this, "link")
        CrashLog.linkProcessStarted(this)
        CrashLog.noteDevice(this)
        watch = NetworkWatch(this).also { it.start() }
        // This is set before the core starts, and notifyAll wakes any caller blocked in service().
        // Because service() checks and waits under this same lock, the wakeup cannot fall between
        // its check and its wait.
        synchronized(lock) { running = this; lock.notifyAll() }
        PontisCore.start(this)
        // This runs before connectionWanted, so a wish adopted from an older marker already counts
        // for the reconnect below.
        PontisCore.adoptOldWish(this)
        // A wanted connection comes back by itself after the process restarts.
        if (PontisCore.connectionWanted(this)) Thread {
            CrashLog.note(this, "the connection is wanted; connecting: code ${PontisCore.connectNow()}")
        }.start()
    }

    override fun onDestroy() {
        watch?.stop()
        // The field is cleared only while it still names this instance, so a later service's
        // registration survives an older one's destroy.
        synchronized(lock) { if (running === this) running = null }
        super.onDestroy()
    }

    /** CoreLink's binding gets a binder, so that its onServiceConnected fires; other actions go to VpnService. */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == BIND) Binder() else super.onBind(intent)

    override fun onRevoke() {
        PontisCore.revokedNow()
        super.onRevoke()
    }

    companion object {
        private const val BIND = "ai.evlatro.pontis.link.BIND"
        private const val CHANNEL = "connection"
        private val lock = Object()
        @Volatile private var running: PontisLinkService? = null

        /** A tunnel is established and not stopped. */
        @Volatile var active = false
            private set

        private fun context(): Context? = running ?: PontisCore.appContext

        /** The running service; one is started when there is none, and waited for up to 10 s. */
        private fun service(): PontisLinkService? = synchronized(lock) {
            // wait releases the lock, which lets onCreate publish the instance. The loop waits at
            // most ten times one second and returns as soon as running is set. If no service
            // appears it answers null after about 10 s, which establish turns into -1. An
            // interrupted wait throws out of establish.
            if (running == null) PontisCore.appContext?.let { it.startService(Intent(it, PontisLinkService::class.java)) }
            repeat(10) { running?.let { return it }; lock.wait(1000) }
            running
        }

        private fun prefix(text: String) =
            IpPrefix(InetAddress.getByName(text.substringBefore('/')), text.substringAfter('/').toInt())

        /** Builds the tunnel: [address] "ip/prefix", all traffic routed but [bypass], [apps] the only ones
         *  routed (appMode "only") or the ones left out. Answers its descriptor, detached for the core, or -1. */
        @Throws(PackageManager.NameNotFoundException::class, InterruptedException::class)
        fun establish(address: String, mtu: Int, dns: Array<String>, bypass: Array<String>,
                      appMode: String, apps: Array<String>): Int {
            val builder = (service() ?: return -1).Builder()
            val ip = prefix(address)
            builder.addAddress(ip.address, ip.prefixLength).setMtu(mtu)
            for (server in dns) builder.addDnsServer(InetAddress.getByName(server))
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0).addRoute(InetAddress.getByName("::"), 0)
            // Before API 33 no route can be left out, so the bypass prefixes go through the tunnel too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) for (p in bypass) builder.excludeRoute(prefix(p))
            for (app in apps) {
                // Any appMode other than "only" leaves the listed apps out. An unknown package
                // makes the builder throw NameNotFoundException, which establish passes on.
                if (appMode == "only") builder.addAllowedApplication(app) else builder.addDisallowedApplication(app)
            }
            // Builder.establish answers null when the app is not prepared for VPN use, and that
            // becomes -1.
            val tun = builder.establish() ?: return -1
            active = true
            // After detachFd the ParcelFileDescriptor no longer owns the descriptor, so closing it
            // falls to the core.
            return tun.detachFd()
        }

        fun stop() {
            // This only clears the flag and logs; nothing here closes the tunnel.
            active = false
            context()?.let { CrashLog.linkDown(it) }
        }

        fun connectedNow() {
            context()?.let { CrashLog.linkUp(it) }
        }

        /** Logs the switch and tells the person in a notification that the country changed. */
        fun nodeSwitched(from: String, to: String) {
            val context = context() ?: return
            CrashLog.note(context, "node switched: $from -> $to")
            val nm = context.getSystemService(NotificationManager::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(NotificationChannel(
                CHANNEL, context.getString(R.string.connection_channel), NotificationManager.IMPORTANCE_DEFAULT))
            // The fixed id 1 makes each switch replace the previous notification.
            nm.notify(1, NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.node_switched, from, to))
                .build())
        }

        /**
         * This is false before API 29, or while no service is running.
         */
        fun lockdown(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && running?.isLockdownEnabled == true
    }
}
