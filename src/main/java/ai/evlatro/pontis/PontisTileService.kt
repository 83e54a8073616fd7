/*
 * Mirrors the connection on the quick settings tile and toggles it. A tap on an active tile
 * disconnects at once. Any other tap starts the core and connects on a worker thread, then redraws
 * on the main thread. Whether the tile is added is kept in the "pontis.tile" preferences, where
 * other code reads it.
 */
package ai.evlatro.pontis

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** The quick settings tile, in the ":link" process beside the core: shows the connection and turns it on or off. */
class PontisTileService : TileService() {
    override fun onTileAdded() {
        markAdded(this, true)
        CrashLog.note(this, "quick settings tile: added")
    }

    override fun onTileRemoved() {
        markAdded(this, false)
        CrashLog.note(this, "quick settings tile: removed")
    }

    override fun onStartListening() = show()

    override fun onClick() {
        if (qsTile?.state == Tile.STATE_ACTIVE) {
            PontisCore.disconnectNow()
            // The tile is shown off at once, without waiting for the core to report.
            show(false)
            return
        }
        PontisCore.start(this)
        val main = Handler(Looper.getMainLooper())
        Thread {
            CrashLog.note(this, "quick settings tile: connecting: code ${PontisCore.connectNow()}")
            main.post { show() }
        }.start()
    }

    /**
     * By default the tile counts as on while connected or while a retry is pending, so a pending
     * retry also shows as active.
     */
    private fun show(on: Boolean = PontisCore.summary().optString("phase") == "connected" || PontisCore.retryPending(this)) {
        val tile = qsTile ?: return
        tile.state = if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences("pontis.tile", Context.MODE_PRIVATE)

        fun markAdded(context: Context, added: Boolean) = prefs(context).edit().putBoolean("added", added).apply()

        fun isAdded(context: Context): Boolean = prefs(context).getBoolean("added", false)
    }
}
