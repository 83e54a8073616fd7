/*
 * Base for the Robolectric tests. It resets PontisCore's started flag before each test and offers
 * helpers for the app's data files and log. It also sends page commands and waits for their
 * answers, and sets up a signed-in device that holds the VPN permission.
 */
package ai.evlatro.pontis

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/** What the tests share: the app as a phone runs it (stubs/robolectric's Phone), and a core that each test starts afresh. */
@RunWith(RobolectricTestRunner::class)
abstract class PhoneTest {
    val app get() = Phone.app

    @Before
    fun freshCore() {
        // PontisCore starts once a process; each test is a new phone with its own data folder.
        PontisCore::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
    }

    fun file(name: String) = File(app.dataDir, name)
    /**
     * The log reads as empty text until something has written it.
     */
    fun log() = file("service.log").let { if (it.exists()) it.readText() else "" }

    /** Sends a page command and answers what it resolved or rejected with. */
    fun send(activity: TauriActivity, command: String, args: String = "{}"): String? =
        Phone.send(activity, command, args).also { answer -> Phone.settle { answer() != null } }()

    /** The device signed in, with the connection permission held, as `consent put device.json …` sets it. */
    fun signedInWithConsent() {
        // A null prepare result makes VpnService.prepare report the permission as already held.
        ShadowVpnService.setPrepareResult(null)
        file("device.json").writeText("{\"id\":\"a\"}")
    }

    fun started(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity
}
