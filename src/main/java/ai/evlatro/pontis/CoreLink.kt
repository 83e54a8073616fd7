package ai.evlatro.pontis

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Process
import android.os.SystemClock

/**
 * Keeps a binding to PontisLinkService, which runs in the app's ":link" process, and restarts that process when
 * the connection core stops answering.
 */
class CoreLink(private val app: Context) : ServiceConnection {
    private var upSince = 0L
    private var boundAt = 0L
    private var lastRestart = 0L
    private var bound = false

    /** Not bound, or bound for more than 8 s without the service having connected. */
    private fun stalled(): Boolean {
        if (!bound) return true
        // upSince is 0 until onServiceConnected, so a binding that never connected counts as
        // stalled 8 s after bind(). Example: bound at 1000 ms and still not connected at 9001 ms.
        return upSince == 0L && SystemClock.elapsedRealtime() - boundAt > 8000
    }

    /** Binds to the link service unless a binding is already held; binding also starts the service's process. */
    fun bind() {
        if (bound) return
        boundAt = SystemClock.elapsedRealtime()
        bound = try {
            app.bindService(
                Intent(app, PontisLinkService::class.java).setAction("ai.evlatro.pontis.link.BIND"),
                this, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT
            )
        } catch (e: Exception) {
            CrashLog.note(app, "connection process could not be started: ${CrashLog.describe(e)}")
            false
        }
    }

    /** Drops the current binding, if any, and binds again. */
    private fun rebind() {
        if (bound) {
            // Unbinding can throw if the system already dropped the binding; that is ignored so a
            // new binding is still made.
            try { app.unbindService(this) } catch (_: Exception) {}
            bound = false
        }
        // Cleared so the new binding is judged by its own connect, not the old one.
        upSince = 0L
        bind()
    }

    /** Replaces a binding that never came up. */
    fun ensure() {
        if (stalled()) rebind()
    }

    /** Called when the connection core does not answer. A stalled binding is simply replaced; otherwise the
     *  connection process is killed and bound again, at most once every two minutes. */
    fun revive() {
        val now = SystemClock.elapsedRealtime()
        if (stalled()) { rebind(); return }
        // The binding has been up for over 8 s and still gets no answer: restart the process behind it.
        if (upSince != 0L && now - upSince > 8000 && now - lastRestart > 120000) {
            // Set before the kill, so a restart that fails still counts toward the two-minute
            // limit.
            lastRestart = now
            CrashLog.note(app, "connection core did not answer; restarting its process")
            endLinkProcess()
            rebind()
        }
    }

    /** Kills the app's own ":link" process, if it is running. */
    private fun endLinkProcess() {
        val name = "${app.packageName}:link"
        val am = app.getSystemService(ActivityManager::class.java)
        // runningAppProcesses may be null. Only a process with exactly this name is killed.
        am.runningAppProcesses?.filter { it.processName == name }?.forEach {
            Process.killProcess(it.pid)
        }
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) { upSince = SystemClock.elapsedRealtime() }
    override fun onServiceDisconnected(name: ComponentName) {
        // With upSince at 0 and boundAt long past, stalled() is true at once, so the next ensure()
        // or revive() rebinds.
        upSince = 0L
        CrashLog.note(app, "connection process ended")
    }
    override fun onBindingDied(name: ComponentName) { upSince = 0L }
}
