package ai.evlatro.pontis

import android.content.pm.PackageManager
import android.net.ConnectivityManager

object PontisCore {
    @Volatile private var started = false
    @Volatile var appContext: android.content.Context? = null
        private set

    @Synchronized
    fun start(context: android.content.Context) {
        // started is set last, so if loading the library or startCore throws, a later call tries
        // again.
        if (started) return
        appContext = context.applicationContext
        // The library must be loaded before any external function below is called.
        System.loadLibrary("pontis_desktop_lib")
        startCore(context.dataDir.absolutePath)
        started = true
    }

    fun signedIn(context: android.content.Context): Boolean =
        java.io.File(context.dataDir, "device.json").exists()

    /** After an update from an older version that kept no link.json: if the user is signed in and the connection
     *  was on within the last three days, records the wish so that the connection comes back. */
    fun adoptOldWish(context: android.content.Context) {
        try {
            val marker = java.io.File(context.dataDir, "link.json")
            if (marker.exists() || !signedIn(context)) return
            val since = CrashLog.linkMarkerSince(context) ?: return
            val now = System.currentTimeMillis()
            // Three days is 259,200,000 ms. An older marker time leaves the connection off.
            if (now - since > 3 * 86_400_000L) return
            // "at" is stored in seconds, the unit retryPending compares retry_until in.
            marker.writeText(org.json.JSONObject().put("want", true).put("at", now / 1000).toString())
            CrashLog.note(context,
                "the connection was on before the update from an older version; it comes back by itself")
        } catch (_: Exception) {}
    }

    /** Asks the core to connect and returns the status code it answers with: 503 before start(), 500 when the
     *  answer cannot be read. */
    fun connectNow(): Int {
        if (!started) return 503
        return try {
            // A reply without "code" counts as 500.
            org.json.JSONObject(connect()).optInt("code", 500)
        } catch (_: Throwable) { 500 }
    }

    /** Disconnects on a background thread. */
    fun disconnectNow() {
        // A call before start() does nothing.
        if (started) Thread { disconnect(false) }.start()
    }

    /** Disconnects on a background thread, telling the core that the connection was revoked. */
    fun revokedNow() {
        if (started) Thread { disconnect(true) }.start()
    }

    /** Whether link.json records that the user wants the connection on. */
    fun connectionWanted(context: android.content.Context): Boolean = try {
        // A missing or unreadable link.json counts as not wanted.
        org.json.JSONObject(java.io.File(context.dataDir, "link.json").readText()).optBoolean("want", false)
    } catch (_: Throwable) { false }

    /** Whether the connection is wanted and its retry_until time still lies ahead. */
    fun retryPending(context: android.content.Context): Boolean = try {
        val link = org.json.JSONObject(java.io.File(context.dataDir, "link.json").readText())
        // Example: retry_until 1000 is pending while the clock reads 999 s, and no longer at 1000
        // s.
        link.optBoolean("want", false) && link.optLong("retry_until", 0L) > System.currentTimeMillis() / 1000
    } catch (_: Throwable) { false }

    fun summary(): org.json.JSONObject {
        // Before start(), or when the core's JSON cannot be parsed, the phase is reported as
        // disconnected.
        if (!started) return org.json.JSONObject().put("phase", "disconnected")
        return try {
            org.json.JSONObject(summaryJson())
        } catch (_: Throwable) {
            org.json.JSONObject().put("phase", "disconnected")
        }
    }

    /**
     * The native symbols are looked up by class and method name, so renaming these or moving the
     * object breaks the linkage.
     */
    @JvmStatic private external fun startCore(dataDir: String)
    @JvmStatic private external fun connect(): String
    @JvmStatic private external fun disconnect(revoked: Boolean)
    @JvmStatic private external fun summaryJson(): String

    // Tunnel operations are handed to the link service.
    @JvmStatic
    fun tunActive(): Boolean = PontisLinkService.active
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class, InterruptedException::class)
    fun establishTun(address: String, mtu: Int, dns: Array<String>, bypass: Array<String>,
                     appMode: String, apps: Array<String>): Int =
        PontisLinkService.establish(address, mtu, dns, bypass, appMode, apps)
    @JvmStatic
    fun stopTun() = PontisLinkService.stop()

    /** Whether the active network uses private DNS with a named server (strict mode). */
    @JvmStatic
    fun privateDnsStrict(): Boolean {
        // privateDnsServerName exists only from API 28. It is null when private DNS is off or
        // automatic.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) return false
        val ctx = appContext ?: return false
        return try {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            cm?.getLinkProperties(cm.activeNetwork)?.privateDnsServerName != null
        } catch (_: Throwable) { false }
    }

    /** Tells the link service that the connection is up. */
    @JvmStatic
    fun linkConnected() {
        PontisLinkService.connectedNow()
    }

    /** Tells the link service that the connection moved from a node in one country to one in another. */
    @JvmStatic
    fun nodeSwitched(fromCountry: String, toCountry: String) {
        PontisLinkService.nodeSwitched(fromCountry, toCountry)
    }

    @JvmStatic
    fun lockdown(): Boolean = PontisLinkService.lockdown()
}
