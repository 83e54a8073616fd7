/*
 * Tests the pieces the jobs rest on: CrashLog's reading of system exit records and its marker
 * files, NetworkWatch's log lines, and CoreLink's stall and kill timing. They also cover
 * PontisCore's stored connection wish and the activity's permission dialog. Exit records go in
 * through the ActivityManager shadow via exit(), time moves through ShadowSystemClock and
 * ShadowLooper, and results are read from return values, data files or service.log.
 */
package ai.evlatro.pontis

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentName
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Binder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystemClock
import java.util.concurrent.TimeUnit

/** The rules that the jobs rest on, part by part. */
class RulesTest : PhoneTest() {
    private val activityManager get() = app.getSystemService(ActivityManager::class.java)

    /**
     * Adds one exit record to the ActivityManager shadow. Importance defaults to 400, and an
     * optional trace becomes the record's trace stream.
     */
    private fun exit(process: String, pid: Int, reason: Int, at: Long, importance: Int = 400, trace: String? = null) =
        shadowOf(activityManager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(process).setPid(pid).setReason(reason).setTimestamp(at).setImportance(importance)
            .apply { if (trace != null) setTraceInputStream(trace.byteInputStream()) }.build())

    @Test
    fun crashLogKindsOfExit() {
        // the link process ended by the system while connected, matched to its marker by pid
        file("link.ended").writeText("77 500\n")
        // The marker names pid 77, matching this exit, so the low-memory exit reports stopped with
        // the connected-since detail, and the marker is removed.
        exit("ai.evlatro.pontis:link", 77, ApplicationExitInfo.REASON_LOW_MEMORY, 1000)
        assertEquals("stopped", CrashLog.noteExits(app))
        assertTrue(log().contains("process ai.evlatro.pontis:link ended: low memory [importance 400, memory 0 MB, connected since"))
        assertFalse(file("link.ended").exists())
        // an app update is nothing to report
        exit("ai.evlatro.pontis", 1, ApplicationExitInfo.REASON_PACKAGE_UPDATED, 2000)
        assertNull(CrashLog.noteExits(app))
        // an ANR of any process is a crash, and its line carries the main thread's frames
        exit("ai.evlatro.pontis", 2, ApplicationExitInfo.REASON_ANR, 3000, trace = "\"main\" prio=5 tid=1 Blocked\n" +
            "  | group=\"main\"\n  at a.B.c(B.java:1)\n  - waiting to lock <0x1>\n  at d.E.f(E.java:2)\n\n\"other\"\n  at x.Y.z(Y.java:3)\n")
        assertEquals("crashed", CrashLog.noteExits(app))
        assertTrue(log().contains("  main thread: at a.B.c(B.java:1) < - waiting to lock <0x1> < at d.E.f(E.java:2)\n"))
        // an exit already seen is not logged again
        val before = log()
        assertNull(CrashLog.noteExits(app))
        assertEquals(before, log())
    }

    @Test
    fun crashLogPendingReports() {
        CrashLog.markReportDue(app)
        // A due report with no logged crash counts as stalled.
        assertEquals("stalled", CrashLog.noteExits(app))
        val handedOn = ArrayList<Throwable>()
        val error = IllegalStateException("boom")
        // The recorder logs the thread and the exception, then still hands the exception to the
        // handler it wraps.
        CrashLog.Recorder(app, "app", { _, e -> handedOn += e }).uncaughtException(Thread.currentThread(), error)
        assertEquals(listOf<Throwable>(error), handedOn)
        assertTrue(log().contains("app process crashed (${Thread.currentThread().name}): java.lang.IllegalStateException: boom at "))
        CrashLog.markReportDue(app)
        assertEquals("crashed", CrashLog.noteExits(app))
        CrashLog.reportSent(app)
        assertFalse(file("crash.pending").exists())
        // within an hour of a sent report, nothing is due, though a report is pending
        CrashLog.markReportDue(app)
        assertNull(CrashLog.noteExits(app))
    }

    @Test
    fun crashLogLinkMarkers() {
        file("link.active").writeText("99999 123")
        CrashLog.linkProcessStarted(app)
        // A marker left by an earlier process moves to link.ended with a trailing newline and is
        // logged as an end while connected.
        assertEquals("99999 123\n", file("link.ended").readText())
        assertFalse(file("link.active").exists())
        assertTrue(log().contains("previous connection process ended while connected"))
        // this process's own marker, newer than the process, stays
        CrashLog.linkUp(app)
        CrashLog.linkProcessStarted(app)
        assertTrue(file("link.active").exists())
    }

    @Test
    fun networkWatch() {
        val watch = NetworkWatch(app)
        watch.start()
        // This drops the first word of each line, so only the message is compared.
        val lines = { log().lines().filter { it.isNotEmpty() }.map { it.substringAfter(' ') } }
        assertEquals(listOf("network: cellular (metered yes)"), lines())
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        // The same capabilities on the current network add no line.
        watch.onCapabilitiesChanged(cm.activeNetwork!!, cm.getNetworkCapabilities(cm.activeNetwork)!!)
        val wifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        val (home, office) = ShadowNetwork.newInstance(101) to ShadowNetwork.newInstance(102)
        watch.onCapabilitiesChanged(home, wifi)
        watch.onCapabilitiesChanged(office, wifi)
        // Losing home, which is no longer current, logs nothing. Only losing office logs network
        // lost, and callbacks after stop log nothing.
        watch.onLost(home)
        watch.onLost(office)
        watch.stop()
        watch.onCapabilitiesChanged(home, wifi)
        assertEquals(listOf("network: cellular (metered yes)",
            "network changed: cellular (metered yes) -> wifi (metered no)",
            "network changed: wifi (metered no) -> wifi (metered no), another network",
            "network lost"), lines())
    }

    @Test
    fun coreLinkReplacesAndRevives() {
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PontisLinkService::class.java), Binder())
        shadowOf(activityManager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo("ai.evlatro.pontis:link", 4242, null)))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(true)
        val unbinds = { log().split("connection process ended").size - 1 }
        val link = CoreLink(app)
        // a binding that never connects is replaced after 8 s
        link.bind()
        // At 7 s ensure keeps the binding. At 9 s it replaces it, and the unbind's
        // onServiceDisconnected writes the single ended line.
        ShadowSystemClock.advanceBy(7, TimeUnit.SECONDS)
        link.ensure()
        ShadowSystemClock.advanceBy(2, TimeUnit.SECONDS)
        link.ensure()
        ShadowLooper.idleMainLooper()
        assertEquals(1, unbinds())
        // the process is killed only when the binding has been up over 8 s, and not twice within two minutes
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        link.revive()
        assertFalse(ShadowProcess.wasKilled(4242))
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        link.revive()
        assertTrue(ShadowProcess.wasKilled(4242))
        ShadowProcess.clearKilledProcesses()
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        link.revive()
        assertFalse(ShadowProcess.wasKilled(4242))
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        link.revive()
        assertTrue(ShadowProcess.wasKilled(4242))
    }

    @Test
    fun pontisCoreWish() {
        assertEquals(503, PontisCore.connectNow())
        val now = System.currentTimeMillis()
        assertFalse(PontisCore.connectionWanted(app) || PontisCore.retryPending(app))
        // A broken link.json reads as no wish.
        file("link.json").writeText("{")
        assertFalse(PontisCore.connectionWanted(app) || PontisCore.retryPending(app))
        // retry_until is in seconds and must be later than now. Sixty seconds ahead is pending,
        // while the current second is not.
        file("link.json").writeText("{\"want\":true,\"retry_until\":${now / 1000 + 60}}")
        assertTrue(PontisCore.connectionWanted(app) && PontisCore.retryPending(app))
        file("link.json").writeText("{\"want\":true,\"retry_until\":${now / 1000}}")
        assertFalse(PontisCore.retryPending(app))
        file("link.json").delete()

        // the wish of an older version: signed in, with a marker at most three days old
        file("link.active").writeText("1 ${now - 3 * 86_400_000L - 60_000}")
        file("device.json").writeText("{}")
        // A marker three days and a minute old is not adopted even with device.json present, and a
        // two-day marker is not adopted without device.json. Only the two-day marker with
        // device.json writes a wish.
        PontisCore.adoptOldWish(app)
        assertFalse(file("link.json").exists())
        file("link.active").writeText("1 ${now - 2 * 86_400_000L}")
        file("device.json").delete()
        PontisCore.adoptOldWish(app)
        assertFalse(file("link.json").exists())
        file("device.json").writeText("{}")
        PontisCore.adoptOldWish(app)
        assertTrue(PontisCore.connectionWanted(app))
        file("link.json").writeText("{\"want\":false}")
        // An explicit want false is kept, not replaced by the marker.
        PontisCore.adoptOldWish(app)
        assertFalse(PontisCore.connectionWanted(app))
    }

    @Test
    fun permissionDialogAnswers() {
        val activity = Phone.launch()
        val answers = ArrayList<String>()
        // A second request while the first is open answers the first with false at once. The
        // second request is answered false only when its 60 s wait ends.
        activity.askLinkPermission(Intent("ask")) { answers += "first $it" }
        activity.askLinkPermission(Intent("ask")) { answers += "second $it" }
        assertEquals(listOf("first false"), answers)
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertEquals(listOf("first false", "second false"), answers)
        assertTrue(log().contains("connection permission dialog: no answer in 60 s"))
        // The unanswered dialog also leaves a report due, marked stalled.
        assertEquals("stalled", file("crash.pending").readText())
    }
}
