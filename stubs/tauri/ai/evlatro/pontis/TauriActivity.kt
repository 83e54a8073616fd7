// Stand-in for the activity that the Tauri runtime generates for the app (the runtime is served by no
// registry here): it shows the web view, loads the plugin that the app's Rust side registers, and hands
// each command that the page sends to the plugin's @Command method of that name. No page ships: the
// front end is outside this repository.
package ai.evlatro.pontis

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.lang.reflect.InvocationTargetException

abstract class TauriActivity : ComponentActivity() {
    /** When true, back goes back in the web view's history. */
    open val handleBackNavigation: Boolean = true
    private val plugins = HashMap<String, Plugin>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        onWebViewCreate(webView)
        if (handleBackNavigation) onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack()
                else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        })
        // As the app's Rust side registers it.
        plugins["pontis"] = PontisPlugin(this)
    }

    open fun onWebViewCreate(webView: WebView) {}

    override fun onResume() {
        super.onResume()
        plugins.values.forEach { it.onResume() }
    }

    /** Runs a command that the page sent; [answer] gets what it resolves, or the text it rejects with. */
    fun runCommand(plugin: String, command: String, args: String, answer: (resolved: JSObject?, rejected: String?) -> Unit) {
        val target = plugins[plugin]
        val method = target?.javaClass?.methods?.firstOrNull {
            it.name == command && it.isAnnotationPresent(Command::class.java)
        } ?: return answer(null, "no command $plugin.$command")
        try {
            method.invoke(target, Invoke(args, answer))
        } catch (e: InvocationTargetException) {
            answer(null, e.targetException.toString())
        }
    }
}
