/*
 * MainActivity hosts the app's web view, pads it clear of the system bars and cutout, sends the
 * back button through the page first, and shows the connection permission dialog for callers.
 * askLinkPermission keeps one pending callback in the companion and launches the dialog. That
 * callback is answered by the dialog's result, by a launch failure or by a 60 s timer, whichever
 * comes first. Each of these clears the stored callback, so the others then do nothing. current
 * holds the live instance from onCreate until its own onDestroy.
 */
package ai.evlatro.pontis

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

import org.json.JSONTokener

class MainActivity : TauriActivity() {
    override val handleBackNavigation: Boolean = false
    private var lastBack = 0L
    /**
     * The callback is read from the companion rather than the instance, so a result that reaches a
     * recreated activity still answers it. Null means the timer already answered or a newer
     * request replaced it.
     */
    private val linkConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val reply = linkAnswer ?: return@registerForActivityResult
        linkAnswer = null
        val allowed = result.resultCode == RESULT_OK
        val seconds = (SystemClock.elapsedRealtime() - linkAskedAt) / 1000
        CrashLog.note(this, "connection permission dialog: " +
            (if (allowed) "allowed" else "not allowed") + " after $seconds s")
        reply(allowed)
    }

    companion object {
        /** The activity currently alive, or null. */
        @Volatile var current: MainActivity? = null
            private set

        /**
         * Holds at most one pending answer: askLinkPermission answers the previous one with false
         * before storing a new one.
         */
        private var linkAnswer: ((Boolean) -> Unit)? = null
        private var linkAskedAt = 0L
    }

    /** Shows the connection permission dialog; a request still waiting for its answer is answered with false first. */
    fun askLinkPermission(intent: Intent, answer: (Boolean) -> Unit) {
        linkAnswer?.invoke(false)
        linkAnswer = answer
        linkAskedAt = SystemClock.elapsedRealtime()
        try {
            CrashLog.note(this, "connection permission dialog: asking")
            linkConsent.launch(intent)
        } catch (e: Exception) {
            linkAnswer = null
            CrashLog.note(this, "connection permission dialog failed: ${CrashLog.describe(e)}")
            CrashLog.markReportDue(this)
            answer(false)
            return
        }
        // Answer false if the dialog has not answered within 60 s.
        val context = applicationContext
        Handler(Looper.getMainLooper()).postDelayed({
            // This is an identity check. If the result arrived or a newer request took the slot,
            // linkAnswer no longer refers to this lambda and the timer does nothing.
            if (linkAnswer === answer) {
                linkAnswer = null
                CrashLog.note(context, "connection permission dialog: no answer in 60 s")
                CrashLog.markReportDue(context)
                answer(false)
            }
        }, 60000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        CrashLog.install(this, "app")
        super.onCreate(savedInstanceState)
        current = this

        // Pad the content by the system bars and the display cutout so the web view is not drawn under them.
        val root = findViewById<View>(android.R.id.content)
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout()
            )
            view.updatePadding(left = bars.left, top = bars.top, right = bars.right, bottom = bars.bottom)
            // Returning CONSUMED keeps the insets from reaching child views, so the padding is
            // applied only once, at the root.
            WindowInsetsCompat.CONSUMED
        }
    }

    override fun onDestroy() {
        // Compared by identity, so a newer instance created before this one is destroyed stays
        // current.
        if (current === this) current = null
        super.onDestroy()
    }

    override fun onWebViewCreate(webView: WebView) {
        // Background shown until the page has painted anything.
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.page_canvas))

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // evaluateJavascript hands back the JSON-encoded result, so the page handled back
                // only when the result is "true". Anything else falls through, including "null"
                // when the hook is missing.
                webView.evaluateJavascript("window.__pontisBack ? window.__pontisBack() : null") { raw ->
                    if (raw == "true") return@evaluateJavascript
                    val now = SystemClock.elapsedRealtime()
                    // A second unhandled press within 2 s sends the task to the back. For example,
                    // presses at 10.0 s and 11.5 s are 1500 ms apart, which is under 2000.
                    // Resetting lastBack makes a third press start over.
                    if (now - lastBack < 2000L) {
                        lastBack = 0L
                        moveTaskToBack(true)
                        return@evaluateJavascript
                    }
                    lastBack = now
                    // A JSON string returned by the hook becomes the toast text. Null, booleans,
                    // numbers or a parse failure give null, and the default message is shown
                    // instead.
                    val message = raw?.let {
                        try { JSONTokener(it).nextValue() as? String } catch (_: Throwable) { null }
                    }
                    Toast.makeText(
                        this@MainActivity,
                        message ?: getString(R.string.back_again), Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }
}
