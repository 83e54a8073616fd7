/*
 * Bridges the web page to Android features: the protected-connection permission, sharing, links,
 * the list of launcher apps, APK installs, notification permission, the quick settings tile,
 * system bar colours, restarting the core and exit reports. Each command reads its arguments from
 * the Invoke, does the work, and answers exactly once with resolve or reject. Work that touches
 * windows or activities is posted to the main handler, and screens open through
 * MainActivity.current when that activity is alive. The CoreLink is shared by the whole plugin: it
 * is bound once after construction, checked on every resume and revived on request.
 */
package ai.evlatro.pontis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.core.content.FileProvider

import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

/**
 * Constructed with the hosting activity, but most calls go through the application context so that
 * they do not depend on that activity staying alive.
 */
@TauriPlugin
class PontisPlugin(private val activity: Activity) : Plugin(activity) {
    private val app: Context = activity.applicationContext
    /**
     * Single handler on the main looper; window changes, activity lookups and tile requests are
     * queued here.
     */
    private val main = Handler(Looper.getMainLooper())
    private val core = CoreLink(app)

    init {
        // Binding is posted rather than done inline, so it runs on the main thread after the
        // constructor has returned.
        main.post { core.bind() }
    }

    override fun onResume() {
        // Runs on every return to the foreground, so the core link is checked again after the app
        // has been in the background.
        core.ensure()
    }

    private fun askForNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older releases need
        // no request.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return
        if (androidx.core.app.ActivityCompat.checkSelfPermission(
                app, android.Manifest.permission.POST_NOTIFICATIONS,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return

        // Ask again at most every three days.
        val prefs = app.getSharedPreferences("pontis.plugin", Context.MODE_PRIVATE)
        // The older boolean flag counts as an ask made long ago.
        val last = prefs.getLong("notificationsAskedAt", if (prefs.getBoolean("notificationsAsked", false)) 1L else 0L)
        // Three days is 259,200,000 ms. Zero means the user was never asked, and the legacy value
        // 1 is always older than that window, so both cases fall through to a request.
        if (last != 0L && System.currentTimeMillis() - last < 3L * 86_400_000L) return

        main.post {
            // With no live activity nothing is asked and no time is stored, so the next call tries
            // again.
            val act = MainActivity.current ?: return@post
            try {
                androidx.core.app.ActivityCompat.requestPermissions(
                    act, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1,
                )
                // The time is recorded only after requestPermissions returns without throwing; the
                // user's answer arrives elsewhere and is not awaited.
                prefs.edit().putLong("notificationsAskedAt", System.currentTimeMillis()).apply()
            } catch (e: Exception) {
                CrashLog.note(app, "notification permission request failed: ${CrashLog.describe(e)}")
            }
        }
    }

    /**
     * Renders any drawable, including adaptive icons, into a fixed 48×48 ARGB bitmap and returns
     * it as a PNG data URI that the page can use directly as an image source.
     */
    private fun iconPng(drawable: android.graphics.drawable.Drawable): String {
        val px = 48
        val bmp = android.graphics.Bitmap.createBitmap(px, px, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)
        drawable.setBounds(0, 0, px, px)
        drawable.draw(canvas)
        val out = java.io.ByteArrayOutputStream()
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        // The bitmap is freed once its PNG bytes are in the stream, because each app in the list
        // creates a new one.
        bmp.recycle()
        return "data:image/png;base64," +
            android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
    }

    /**
     * requestAddTileService needs Android 13, which addTile checks before posting here. The
     * callback runs on the main executor and resolves with the raw result code, so the page sees
     * refusals as well as successes.
     */
    private fun offerTile(invoke: Invoke) {
        try {
            val statusBar = app.getSystemService(android.app.StatusBarManager::class.java)
            val component =
                android.content.ComponentName(app, PontisTileService::class.java)
            statusBar.requestAddTileService(
                component,
                app.getString(R.string.quick_settings_tile_label),
                android.graphics.drawable.Icon.createWithResource(app, R.drawable.ic_notification),
                app.mainExecutor,
            ) { result ->
                // ADDED and ALREADY_ADDED both leave the tile in place, so both read as
                // "present".
                if (result == android.app.StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
                    result == android.app.StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
                ) PontisTileService.markAdded(app, true)
                invoke.resolve(JSObject().put("supported", true).put("result", result))
            }
        } catch (e: Exception) {
            CrashLog.note(app, "quick settings tile could not be offered: ${CrashLog.describe(e)}")
            invoke.reject("The tile could not be added.")
        }
    }

    // Opens from the main window; falls back to the application context only when
    // the activity is already gone.
    private fun startScreen(intent: Intent) {
        val act = MainActivity.current
        // The fallback launches from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        if (act != null && !act.isFinishing) act.startActivity(intent)
        else app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @Command
    fun addTile(invoke: Invoke) {
        // On older releases there is nothing to add, so the capability is reported absent.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            invoke.resolve(JSObject().put("supported", false))
            return
        }
        // The tile offer runs on the main thread; the invoke is answered later from the system
        // callback.
        main.post { offerTile(invoke) }
    }

    @Command
    fun prepare(invoke: Invoke) {
        // VpnService.prepare returns null when consent was already given, and otherwise returns
        // the system consent screen to show.
        val intent: Intent? = try {
            android.net.VpnService.prepare(app)
        } catch (e: Exception) {
            CrashLog.note(app, "protected connection unavailable: ${CrashLog.describe(e)}")
            invoke.reject("The protected connection is not available on this phone.")
            return
        }
        if (intent == null) {
            invoke.resolve(JSObject().put("granted", true))
            return
        }
        main.post {
            val act = MainActivity.current
            if (act == null || act.isFinishing) {
                invoke.reject("Open Pontis and try again.")
                return@post
            }
            // The consent screen goes through the activity so that its result can come back
            // through the callback.
            act.askLinkPermission(intent) { granted ->
                invoke.resolve(JSObject().put("granted", granted))
            }
        }
    }

    @Command
    fun shareText(invoke: Invoke) {
        val args = invoke.parseArgs(TextArgs::class.java)
        try {
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, args.text)
            // A null title gives the system's default chooser heading.
            startScreen(Intent.createChooser(send, null))
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject("No app on this phone can share text.")
        }
    }

    @Command
    fun openUrl(invoke: Invoke) {
        val args = invoke.parseArgs(UrlArgs::class.java)
        try {
            // Uri.parse does not validate the text; a link that no app can handle fails at
            // startActivity and is rejected below.
            val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(args.url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startScreen(intent)
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject("No app on this phone opens this link.")
        }
    }

    @Command
    fun installedApps(invoke: Invoke) {
        // Loading every label and icon is slow, so it runs on its own thread.
        Thread {
            try {
                val pm = app.packageManager
                val launcher = android.content.Intent(android.content.Intent.ACTION_MAIN)
                    .addCategory(android.content.Intent.CATEGORY_LAUNCHER)
                val own = app.packageName
                val seen = HashSet<String>()
                val apps = ArrayList<Triple<String, String, String>>()
                for (info in pm.queryIntentActivities(launcher, 0)) {
                    val pkg = info.activityInfo?.packageName ?: continue
                    // Pontis leaves itself out, and the same package can arrive twice when it
                    // exposes several launcher activities.
                    if (pkg == own || !seen.add(pkg)) continue
                    val label = runCatching { info.loadLabel(pm).toString() }.getOrDefault(pkg)
                    // An icon that fails to load becomes an empty string, so one bad app does not
                    // stop the list.
                    val icon = runCatching { iconPng(info.loadIcon(pm)) }.getOrDefault("")
                    apps.add(Triple(if (label.isBlank()) pkg else label, icon, pkg))
                }
                // Sorting ignores case, so "alarm", "Bank" and "camera" keep that order instead of
                // putting "Bank" first.
                apps.sortBy { it.first.lowercase() }
                val list = JSArray()
                for ((name, icon, pkg) in apps) list.put(
                    JSObject().put("id", pkg).put("name", name).put("icon", icon),
                )
                invoke.resolve(JSObject().put("apps", list))
            } catch (e: Exception) {
                CrashLog.note(app, "the list of apps could not be read: ${CrashLog.describe(e)}")
                invoke.reject("The list of apps could not be read.")
            }
        }.start()
    }

    @Command
    fun installApk(invoke: Invoke) {
        val args = invoke.parseArgs(PathArgs::class.java)
        // Before Android 8 there is no per-app install permission, so the check is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
            !app.packageManager.canRequestPackageInstalls()
        ) {
            // Send the user to this app's "install unknown apps" setting.
            try {
                startScreen(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        android.net.Uri.parse("package:${app.packageName}"),
                    ),
                )
            } catch (e: Exception) {
                CrashLog.note(app, "unknown-sources settings did not open: ${CrashLog.describe(e)}")
            }
            // A code rather than a sentence, so the page can tell this case apart from a failed
            // installer and prompt the user to come back after changing the setting.
            invoke.reject("install_not_allowed")
            return
        }
        try {
            // The authority has to match the provider declared for this package. A path outside
            // that provider's configured roots makes getUriForFile throw, which is caught below.
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", java.io.File(args.path))
            val install = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startScreen(install)
            invoke.resolve()
        } catch (e: Exception) {
            CrashLog.note(app, "installer did not open: ${CrashLog.describe(e)}")
            invoke.reject("The installer did not open.")
        }
    }

    @Command
    fun askNotifications(invoke: Invoke) {
        askForNotifications()
        // Resolves right away; the page is not told whether a dialog appeared or what the user
        // chose.
        invoke.resolve()
    }

    @Command
    fun tileState(invoke: Invoke) {
        // A tile mentioned in the log counts as added, and that is remembered.
        var present = PontisTileService.isAdded(app)
        // Once the log confirms a tile, the flag is stored, so later checks skip the log scan.
        if (!present && CrashLog.logMentions(app, "quick settings tile:")) {
            PontisTileService.markAdded(app, true)
            present = true
        }
        invoke.resolve(
            JSObject().put("added", present)
                .put("canOffer", android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU),
        )
    }

    @Command
    fun setBars(invoke: Invoke) {
        val args = invoke.parseArgs(BarsArgs::class.java)
        val color = try {
            // parseColor accepts "#RRGGBB", "#AARRGGBB" and a few colour names; anything else
            // throws and is rejected.
            android.graphics.Color.parseColor(args.color)
        } catch (e: Exception) {
            invoke.reject("bad colour ${args.color}")
            return
        }
        main.post {
            // Falls back to the plugin's own activity when no current one is registered.
            val window = (MainActivity.current ?: activity).window
            window.decorView.setBackgroundColor(color)
            // From Android 15 the bar colour setters have no effect, so only the decor background
            // is painted there.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                @Suppress("DEPRECATION")
                run {
                    window.statusBarColor = color
                    window.navigationBarColor = color
                }
            }
            val controller = androidx.core.view.WindowCompat.getInsetsController(
                window, window.decorView,
            )
            // False means the bar icons are light.
            controller.isAppearanceLightStatusBars = args.light
            controller.isAppearanceLightNavigationBars = args.light
        }
        // Resolves before the posted change has run, so the page is not told when the colours take
        // effect.
        invoke.resolve()
    }

    @Command
    fun restartCore(invoke: Invoke) {
        // Reviving is posted to the main thread, and the command resolves without waiting for it.
        main.post { core.revive() }
        invoke.resolve()
    }

    @Command
    fun exitReport(invoke: Invoke) {
        // A non-null kind means that an exit worth reporting was noted, and the page should send a
        // report.
        val kind = CrashLog.noteExits(app)
        val response = JSObject().put("send", kind != null)
        if (kind != null) response.put("kind", kind)
        // The last exit of the connection is added when one is known, independent of the send
        // flag.
        CrashLog.lastLinkExit(app)?.let { (at, connected, reason) ->
            response.put(
                "lastLinkExit",
                JSObject().put("reason", reason).put("at", at).put("connected", connected),
            )
        }
        invoke.resolve(response)
    }

    @Command
    fun exitReportSent(invoke: Invoke) {
        // Called after the page has sent the report, so that noteExits does not offer the same
        // exit again.
        CrashLog.reportSent(app)
        invoke.resolve()
    }
}

// The commands' arguments, filled by parseArgs from the page's JSON.
class TextArgs { lateinit var text: String }
/**
 * A field without a default must be present in the JSON; reading it unset throws.
 */
class UrlArgs { lateinit var url: String }
class PathArgs { lateinit var path: String }
class BarsArgs {
    lateinit var color: String
    /**
     * Defaults to false when the page omits it, which gives light icons.
     */
    var light = false
}
