/*
 * Robolectric tests of the page commands. Each test launches the activity through Phone, sends a
 * command with JSON arguments and checks the text it resolves or rejects with. It also checks what
 * the command leaves behind: started intents, toasts, preferences, log lines or shadow state.
 * PhoneTest gives each test a fresh core and reads the app's service.log through log().
 */
package ai.evlatro.pontis

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.TimeUnit

/** The jobs that the page starts, each through TauriActivity's command path. */
class AppTest : PhoneTest() {
    @Test
    fun opens() {
        val activity = Phone.launch()
        val root = activity.findViewById<View>(android.R.id.content)
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 60))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0)).build())
        // Left padding 30 comes from the cutout, while top 40 and bottom 60 come from the system
        // bars, so the root's padding combines both kinds of inset.
        assertEquals(listOf(30, 40, 0, 60), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
        assertEquals(activity.getColor(R.color.page_canvas), shadowOf(Phone.webView(activity)).backgroundColor)
        // Launching also installs the crash recorder and leaves exactly one service binding, a
        // CoreLink.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashLog.Recorder)
        assertTrue(shadowOf(app).boundServiceConnections.single() is CoreLink)
    }

    @Test
    fun back() {
        val activity = Phone.launch()
        // The page answers back in JSON. true means it handled back and no toast appears; a JSON
        // string is shown as the toast text.
        Phone.back(activity, "true")
        assertEquals(0, ShadowToast.shownToastCount())
        Phone.back(activity, "\"Press again for the list\"")
        assertEquals("Press again for the list", ShadowToast.getTextOfLatestToast())
        // After 3 s of idle time, a plain back first shows back_again and keeps the task. Only the
        // second such press moves the task to the back.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        Phone.back(activity)
        assertEquals(activity.getString(R.string.back_again), ShadowToast.getTextOfLatestToast())
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        Phone.back(activity)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun prepare() {
        val activity = Phone.launch()
        // Phone.send answers a reader that stays null while the permission dialog is open. A
        // refusal resolves granted false and is logged, and an allowance resolves granted true.
        // Once allowed, a third prepare resolves true with no dialog answered.
        val asked = Phone.send(activity, "prepare")
        Phone.settle { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertNull(asked())
        Phone.answerDialog(activity, allow = false)
        assertEquals("resolved {\"granted\":false}", asked())
        val again = Phone.send(activity, "prepare")
        Phone.settle { shadowOf(activity).peekNextStartedActivityForResult() != null }
        Phone.answerDialog(activity, allow = true)
        assertEquals("resolved {\"granted\":true}", again())
        assertEquals("resolved {\"granted\":true}", send(activity, "prepare"))
        assertTrue(log().contains("connection permission dialog: not allowed"))
    }

    @Test
    fun shareAndOpen() {
        val activity = Phone.launch()
        assertEquals("resolved {}", send(activity, "shareText", "{\"text\":\"hello\"}"))
        // shareText starts a chooser that wraps the text, and openUrl starts a view intent on the
        // URL.
        val sheet = started(activity)
        assertEquals(Intent.ACTION_CHOOSER, sheet.action)
        assertEquals("hello", sheet.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("resolved {}", send(activity, "openUrl", "{\"url\":\"https://example.org/a\"}"))
        val view = started(activity)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/a", view.dataString)
    }

    @Test
    fun installedApps() {
        val pm = shadowOf(app.packageManager)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Launcher entries include a duplicate package, a blank label and this app itself. The
        // result lists each other package once, ordered by name, with the blank label replaced by
        // the package id and this app left out.
        for ((pkg, label) in listOf("b.zeta" to "zeta", "a.alpha" to "Alpha", "a.alpha" to "Alpha", "c.blank" to " ",
                                    app.packageName to "Pontis")) {
            pm.addResolveInfoForIntent(launcher, android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply {
                    packageName = pkg; name = "$pkg.Main"; applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg }
                }
                nonLocalizedLabel = label
            })
        }
        val apps = JSONObject(send(Phone.launch(), "installedApps")!!.removePrefix("resolved ")).getJSONArray("apps")
        assertEquals(listOf("a.alpha:Alpha", "c.blank:c.blank", "b.zeta:zeta"),
            (0 until apps.length()).map { apps.getJSONObject(it).let { a -> a.getString("id") + ":" + a.getString("name") } })
        // Icons come back as PNG data URLs.
        assertTrue(apps.getJSONObject(0).getString("icon").startsWith("data:image/png;base64,"))
    }

    @Test
    fun askNotifications() {
        val activity = Phone.launch()
        val prefs = app.getSharedPreferences("pontis.plugin", android.content.Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // An ask an hour ago blocks a new request. The older boolean flag alone does not block,
        // and a request stores a fresh timestamp. An ask three days and a minute ago allows
        // another request, seen as a new request object.
        prefs.edit().putLong("notificationsAskedAt", now - 3_600_000).apply()
        assertEquals("resolved {}", send(activity, "askNotifications"))
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(activity).lastRequestedPermission)
        // the older boolean flag does not block
        prefs.edit().remove("notificationsAskedAt").putBoolean("notificationsAsked", true).apply()
        send(activity, "askNotifications")
        ShadowLooper.idleMainLooper()
        val first = shadowOf(activity).lastRequestedPermission
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, first.requestedPermissions.single())
        assertTrue(prefs.getLong("notificationsAskedAt", 0) >= now)
        prefs.edit().putLong("notificationsAskedAt", now - 3 * 86_400_000L - 60_000).apply()
        send(activity, "askNotifications")
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(activity).lastRequestedPermission !== first)
    }

    @Test
    fun installApk() {
        val activity = Phone.launch()
        val apk = java.io.File(app.cacheDir, "update.apk").apply { writeText("apk") }
        // Without install permission the command rejects and opens the unknown-sources settings.
        // With permission, a file in the cache folder is offered as a content URI on the file
        // provider's downloads path. A path outside that folder is rejected.
        assertEquals("rejected install_not_allowed", send(activity, "installApk", "{\"path\":\"$apk\"}"))
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started(activity).action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("resolved {}", send(activity, "installApk", "{\"path\":\"$apk\"}"))
        val install = started(activity)
        assertEquals("content://ai.evlatro.pontis.fileprovider/downloads/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("rejected The installer did not open.", send(activity, "installApk", "{\"path\":\"/elsewhere/a.apk\"}"))
    }

    @Test
    fun setBars() {
        val activity = Phone.launch()
        // The colour becomes the decor background, and light true asks for a light status bar
        // appearance. A colour that cannot be parsed is rejected with the text given.
        assertEquals("resolved {}", send(activity, "setBars", "{\"color\":\"#102030\",\"light\":true}"))
        ShadowLooper.idleMainLooper()
        assertEquals(Color.parseColor("#102030"), (activity.window.decorView.background as ColorDrawable).color)
        assertTrue(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
        assertEquals("rejected bad colour nope", send(activity, "setBars", "{\"color\":\"nope\"}"))
    }

    @Test
    fun restartCore() {
        val activity = Phone.launch()
        val link = ActivityManager.RunningAppProcessInfo("ai.evlatro.pontis:link", 4242, null)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(link))
        // Nine idle seconds make the binding older than 8 s, the age a kill needs. restartCore
        // therefore kills pid 4242, binds a new CoreLink and logs why.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        assertEquals("resolved {}", send(activity, "restartCore"))
        ShadowLooper.idleMainLooper()
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(4242))
        assertTrue(shadowOf(app).boundServiceConnections.single() is CoreLink)
        assertTrue(log().contains("connection core did not answer; restarting its process"))
    }

    @Test
    fun exitReport() {
        val activity = Phone.launch()
        // A low-memory exit of the link process with no link.ended marker reports kind stopped
        // with connected false. After exitReportSent, the report's send flag reads false.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName("ai.evlatro.pontis:link").setPid(77)
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setImportance(125).setTimestamp(5000).build())
        val report = JSONObject(send(activity, "exitReport")!!.removePrefix("resolved "))
        assertEquals("stopped", report.getString("kind"))
        val exit = report.getJSONObject("lastLinkExit")
        assertEquals(listOf<Any>("low memory", 5000L, false), listOf(exit.get("reason"), exit.getLong("at"), exit.get("connected")))
        assertEquals("resolved {}", send(activity, "exitReportSent"))
        assertEquals(false, JSONObject(send(activity, "exitReport")!!.removePrefix("resolved ")).get("send"))
    }
}
