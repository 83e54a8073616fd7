// The start (the host's part, not a test): launches the app under Robolectric as Android would, plays the
// phone's part where Robolectric does not, and carries out the steps given on the command line, printing
// each with what came of it. stubs/start builds the app and runs this.
package ai.evlatro.pontis

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.service.quicksettings.Tile
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/** What a phone does around the app and Robolectric does not. */
object Phone {
    val app get() = RuntimeEnvironment.getApplication()

    /** The phone has been up a while, the app's ":link" process answers its binding, and the app is launched. */
    fun launch(): MainActivity {
        // Robolectric's paused looper moves its fake clock ten minutes on at once rather than
        // waiting, so the app sees a phone that has been up a while.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        val bind = Intent("ai.evlatro.pontis.link.BIND")
        val link = Robolectric.buildService(PontisLinkService::class.java, bind).create().get()
        // Unlike Android, which binds across processes, the service here lives in this process and
        // bindService is handed its binder directly.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PontisLinkService::class.java), link.onBind(bind))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Lets the main looper run, while other threads work, until [done] or [seconds] have passed. */
    fun settle(seconds: Int = 3, done: () -> Boolean) {
        repeat(seconds * 100) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /** Sends a page command; the answer is "resolved {…}" or "rejected …" once it comes. */
    fun send(activity: TauriActivity, command: String, args: String = "{}"): () -> String? {
        var answer: String? = null
        activity.runCommand("pontis", command, args) { resolved, rejected ->
            answer = if (resolved != null) "resolved $resolved" else "rejected $rejected"
        }
        return { answer }
    }

    /** The web view that TauriActivity shows. */
    fun webView(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /** Presses back; [page] is what the page's back handler answers (no page ships: "null"). */
    fun back(activity: MainActivity, page: String = "null") {
        activity.onBackPressedDispatcher.onBackPressed()
        // No page's script runs in Robolectric's web view, so the callback of the last evaluated
        // script is fed [page] by hand.
        shadowOf(webView(activity)).lastEvaluatedJavascriptCallback.onReceiveValue(page)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
    }

    /** Answers the connection permission dialog; once allowed, the permission is held from then on. */
    fun answerDialog(activity: Activity, allow: Boolean): Boolean {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        // ShadowVpnService.prepare then returns null on every later call, which Android does only
        // once the user has allowed the connection.
        if (allow) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        return true
    }

    /** Taps the quick settings tile, as the system does: the panel opens, then the tap. */
    fun tapTile(): Tile {
        val tile = Robolectric.buildService(PontisTileService::class.java).create().get()
        tile.onStartListening()
        val before = tile.qsTile.state
        tile.onClick()
        settle { tile.qsTile.state != before }
        return tile.qsTile
    }
}

@RunWith(RobolectricTestRunner::class)
class PontisStart {
    @Test
    fun start() {
        val steps = System.getProperty("pontis.steps").split('\n').filter { it.isNotEmpty() }.toMutableList()
        val log = File(Phone.app.dataDir, "service.log")
        var activity: MainActivity? = null
        val waiting = ArrayList<Pair<String, () -> String?>>()
        var logged = 0
        var toasts = 0
        var wentBack = false
        // Answers, toasts and log lines that came of a step; an open dialog waits for the person.
        fun report(act: MainActivity) {
            Phone.settle { waiting.all { it.second() != null } || shadowOf(act).peekNextStartedActivityForResult() != null }
            waiting.removeAll { (command, answer) -> answer()?.also { println("  $command: $it") } != null }
            while (true) println("  opens: " + (shadowOf(Phone.app).nextStartedActivity ?: break))
            if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            if (shadowOf(act).isTaskMovedToBack && !wentBack) { println("  the app went to the back"); wentBack = true }
            val lines = if (log.exists()) log.readLines() else emptyList()
            lines.drop(logged).forEach { println("  log: $it") }
            logged = lines.size
        }
        while (steps.isNotEmpty()) {
            val step = steps.removeAt(0)
            // The phone as it was before the app is launched.
            when (step) {
                "consent" -> { ShadowVpnService.setPrepareResult(null); println("> consent"); continue }
                "put" -> {
                    val (name, json) = steps.removeAt(0) to steps.removeAt(0)
                    File(Phone.app.dataDir, name).writeText(json)
                    println("> put $name $json")
                    continue
                }
            }
            val act = activity ?: Phone.launch().also { activity = it }
            when (step) {
                "allow", "deny" -> {
                    println("> $step")
                    if (!Phone.answerDialog(act, step == "allow")) println("  no dialog is open")
                }
                "back" -> { println("> back"); Phone.back(act) }
                "wait" -> {
                    val seconds = steps.removeAt(0).toLong()
                    println("> wait $seconds")
                    ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
                }
                "tile" -> { println("> tile"); println("  tile " + if (Phone.tapTile().state == Tile.STATE_ACTIVE) "on" else "off") }
                else -> {
                    val args = if (steps.firstOrNull()?.startsWith("{") == true) steps.removeAt(0) else "{}"
                    println("> $step $args")
                    waiting += step to Phone.send(act, step, args)
                }
            }
            report(act)
        }
        if (activity == null) report(Phone.launch())
        waiting.forEach { (command, _) -> println("  $command: no answer yet") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("pontis.steps", args.joinToString("\n"))
            val result = JUnitCore.runClasses(PontisStart::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
