/*
 * Tests of the link service: the tunnel it builds, its binding, its notification and the quick
 * settings tile. They drive PontisCore and read results from TunnelDevice.last, files in the data
 * folder and service.log. linkService() creates the service through Robolectric so that onCreate
 * runs and registers it as the instance establish waits for.
 */
package ai.evlatro.pontis

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.TimeUnit

/** The connection: the link service and the core stand-in behind it, and the quick settings tile. */
class ConnectionTest : PhoneTest() {
    private fun linkService() = Robolectric.buildService(PontisLinkService::class.java).create().get()

    @Test
    fun wantedConnectionComesBackAndGoes() {
        signedInWithConsent()
        // A stored wish plus a signed-in device with permission is enough. Creating the service
        // reconnects by itself, and the core's tunnel values show up in TunnelDevice.last.
        file("link.json").writeText("{\"want\":true}")
        val service = linkService()
        Phone.settle { PontisLinkService.active && log().contains("code 200") }
        val tun = TunnelDevice.last!!
        assertEquals(listOf("10.8.0.2/32"), tun.addresses)
        assertEquals(listOf("10.8.0.1"), tun.dns)
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), tun.routes)
        assertEquals(1280, tun.mtu)
        assertTrue(file("link.active").exists())
        assertEquals("connected", PontisCore.summary().getString("phase"))
        assertTrue(log().contains("device: ") && log().contains("network: "))

        // the core records the wish last
        PontisCore.disconnectNow()
        Phone.settle { !PontisCore.connectionWanted(app) }
        assertFalse(PontisLinkService.active || file("link.active").exists())

        assertEquals(200, PontisCore.connectNow())
        // A revoke by the system clears the wish too, so the phase returns to disconnected.
        service.onRevoke()
        Phone.settle { !PontisCore.connectionWanted(app) }
        assertFalse(PontisLinkService.active)
        assertEquals("disconnected", PontisCore.summary().getString("phase"))
    }

    @Test
    fun establish() {
        linkService()
        val tunnel = { mode: String, apps: Array<String> ->
            PontisLinkService.establish("10.0.0.2/24", 1400, arrayOf("1.1.1.1"), arrayOf("192.168.0.0/16"), mode, apps)
        }
        // Until the prepare result is cleared the app holds no VPN permission, so establish
        // answers -1. Afterwards it answers a descriptor of zero or more.
        assertEquals(-1, tunnel("only", arrayOf(app.packageName)))
        ShadowVpnService.setPrepareResult(null)
        assertTrue(tunnel("only", arrayOf(app.packageName)) >= 0)
        assertEquals(listOf(app.packageName), TunnelDevice.last!!.allowed)
        // The bypass prefix comes back as an excluded route.
        assertEquals(listOf("192.168.0.0/16"), TunnelDevice.last!!.excluded)
        // Each call makes a fresh Builder, so the except call lists the app as disallowed and
        // nothing as allowed.
        assertTrue(tunnel("except", arrayOf(app.packageName)) >= 0)
        assertEquals(listOf(app.packageName), TunnelDevice.last!!.disallowed)
        assertTrue(TunnelDevice.last!!.allowed.isEmpty())
        // An unknown package in the list surfaces as NameNotFoundException from establish.
        try {
            tunnel("only", arrayOf("no.such.app"))
            throw AssertionError("an unknown app was routed")
        } catch (_: PackageManager.NameNotFoundException) {}
    }

    @Test
    fun bindingConnectsThroughOnBind() {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(true)
        val activity = Phone.launch()
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        // A binding that never connected counts as stalled by now, and the resume would replace it.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity)
        ShadowLooper.idleMainLooper()
        assertFalse(log().contains("connection process ended"))
        // onBind answers a binder for the BIND action, which is what lets CoreLink's binding
        // connect instead of counting as stalled.
        assertNotNull(linkService().onBind(Intent("ai.evlatro.pontis.link.BIND")))
    }

    @Test
    fun nodeSwitchedAndLockdown() {
        linkService()
        PontisCore.nodeSwitched("DE", "NL")
        // Exactly one notification is posted, titled with node_switched and both codes, and the
        // switch is also logged.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.node_switched, "DE", "NL"), shown.extras.getString("android.title"))
        assertTrue(log().contains("node switched: DE -> NL"))
        assertFalse(PontisCore.lockdown())
    }

    @Test
    fun addTileAndTileState() {
        val activity = Phone.launch()
        AddTileDialog.choice = android.app.StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED
        // AddTileDialog.choice sets the system's answer. Not added gives result 0 and added gives
        // 2, and a further request once the tile is added gives 1.
        assertEquals("resolved {\"supported\":true,\"result\":0}", send(activity, "addTile"))
        assertEquals("resolved {\"added\":false,\"canOffer\":true}", send(activity, "tileState"))
        AddTileDialog.choice = android.app.StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED
        assertEquals("resolved {\"supported\":true,\"result\":2}", send(activity, "addTile"))
        assertEquals("resolved {\"added\":true,\"canOffer\":true}", send(activity, "tileState"))
        assertEquals("resolved {\"supported\":true,\"result\":1}", send(activity, "addTile"))
        // the tile's own process notes it in the log, which the app reads
        Robolectric.buildService(PontisTileService::class.java).create().get().onTileRemoved()
        assertFalse(PontisTileService.isAdded(app))
        assertTrue(log().contains("quick settings tile: removed"))
        // tileState still answers added after the removal and writes the flag back, so the stored
        // flag alone does not decide it.
        assertEquals("resolved {\"added\":true,\"canOffer\":true}", send(activity, "tileState"))
        assertTrue(PontisTileService.isAdded(app))
    }

    @Test
    fun tileTurnsTheConnectionOnAndOff() {
        signedInWithConsent()
        Phone.launch()
        // The first tap connects with code 200 and shows the tile active; the second tap
        // disconnects and shows it inactive.
        assertEquals(Tile.STATE_ACTIVE, Phone.tapTile().state)
        assertTrue(log().contains("quick settings tile: connecting: code 200"))
        assertEquals(Tile.STATE_INACTIVE, Phone.tapTile().state)
        Phone.settle { !PontisCore.connectionWanted(app) }
        assertEquals("disconnected", PontisCore.summary().getString("phase"))
    }
}
