package ai.evlatro.pontis

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import androidx.annotation.RequiresApi
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.TimeZone
import kotlin.math.abs

/** Service log that survives process death, plus the bookkeeping of process exits, crashes
 *  and the link marker that decides which kind of report is due. */
object CrashLog {
    private const val LOG = "service.log"
    private const val LOG_OLD = "service.log.1"
    // Exits that get no line of their own unless the link process ended.
    private val ORDINARY = setOf(
        ApplicationExitInfo.REASON_EXIT_SELF,                    // the process ended itself
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE,         // app disabled or changed
        ApplicationExitInfo.REASON_PACKAGE_UPDATED)              // app updated
    private val TROUBLE = setOf(
        ApplicationExitInfo.REASON_CRASH,                        // uncaught Java/Kotlin exception
        ApplicationExitInfo.REASON_CRASH_NATIVE,                 // C/C++ crash
        ApplicationExitInfo.REASON_ANR,                          // main thread not responding
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE)       // could not start its own process
    private const val SEEN = "seen"            // newest process-exit timestamp recorded
    private const val SENT = "sent"            // last time a report was sent
    private const val PENDING = "crash.pending" // "crashed" or "stalled": a report is due

    private val BY_USER = setOf(
        ApplicationExitInfo.REASON_USER_REQUESTED, ApplicationExitInfo.REASON_USER_STOPPED)
    // Exits caused by the package itself being changed or updated.
    private val UPDATES = setOf(
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE, ApplicationExitInfo.REASON_PACKAGE_UPDATED)
    // System kills that count against a live connection whatever the process's importance.
    private val BY_PHONE = setOf(
        ApplicationExitInfo.REASON_LOW_MEMORY, // the system ran short of memory
        ApplicationExitInfo.REASON_OTHER,   // the system or the phone maker ended the process
        ApplicationExitInfo.REASON_FREEZER) // the freezer ended the process

    /** Appends a line to service.log for every new, notable process exit the system recorded
     *  (API 30+) and returns the worst kind among them: "crashed", "stopped", or null. */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun noteRecordedExits(context: Context): String? {
        val prefs = context.getSharedPreferences("pontis.exits", Context.MODE_PRIVATE)
        val seen = prefs.getLong(SEEN, 0)
        val marker = File(context.dataDir, LINK_ACTIVE)
        val endedMarkers = File(context.dataDir, LINK_ENDED)
        val active = readLink(marker)
        val ended = readLines(endedMarkers)
        val exits = try {
            // Up to 64 recent exits of all processes of this package. On failure SEEN is left
            // unchanged, so the next pass retries.
            context.getSystemService(ActivityManager::class.java)
                .getHistoricalProcessExitReasons(context.packageName, 0, 64)
        } catch (_: Exception) { return null }
        val linkProcess = "${context.packageName}:$LINK"
        // Candidate connection markers: the active one plus those of ended link processes;
        // unreadable lines are dropped.
        val markers = (active?.let { listOf(it) } ?: emptyList()) + ended.mapNotNull(::parseLink)
        val updatedAt = try {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        } catch (_: Throwable) { 0L }
        var highest = seen
        var severity: String? = null
        var linkExit: ApplicationExitInfo? = null
        var linkExitConnected = false
        // Oldest first, so log lines appear in the order the exits happened.
        for (e in exits.sortedBy { it.timestamp }) {
            // Only exits newer than the stored SEEN stamp are handled, so each exit is logged at
            // most once across passes; with no stamp (0) every recorded exit is new.
            if (e.timestamp <= seen) continue
            highest = maxOf(highest, e.timestamp)
            val isLink = e.processName == linkProcess
            // an update: the system says so, or a user-side kill within two minutes of the
            // package's last update
            val updated = e.reason in UPDATES || (e.reason in BY_USER && updatedAt > 0 &&
                abs(updatedAt - e.timestamp) <= 120_000)
            if ((e.reason !in ORDINARY && !updated) || isLink) {
                // when the connection held by the exiting link process began: the latest marker
                // for its pid written before it ended
                val linked = if (isLink) markers.filter { it.first == e.pid && it.second <= e.timestamp }
                    .maxOfOrNull { it.second }
                else null
                if (isLink) {
                    linkExit = e; linkExitConnected = linked != null
                }
                // The marker is re-read before deleting it, so a marker a new link process wrote
                // in the meantime stays.
                if (active != null && active.first == e.pid && linked != null &&
                    active.second == linked && readLink(marker) == active) {
                    marker.delete() // the marker outlived its process
                }
                val line = StringBuilder(
                    "process ${e.processName} ended: ${reasonName(e.reason)}")
                if (e.reason == ApplicationExitInfo.REASON_SIGNALED ||
                    e.reason == ApplicationExitInfo.REASON_CRASH_NATIVE)
                    line.append(" (signal ${e.status})")
                if (e.reason == ApplicationExitInfo.REASON_EXIT_SELF) line.append(" (status ${e.status})")
                // the system's own description, shortened
                e.description?.takeIf { it.isNotBlank() }?.let { line.append(": ${it.take(300)}") }
                if (updated && e.reason !in UPDATES) line.append(" (app update)")
                // pss is in kB. Example: 204_800 kB is logged as 200 MB.
                line.append(" [importance ${e.importance}, memory ${e.pss / 1024} MB")
                if (isLink) line.append(if (linked != null) ", connected since ${stamp(linked)}"
                                         else ", not connected")
                line.append("]")
                // The line carries the time of the exit, not the time it was logged.
                note(context, line.toString(), e.timestamp)
                // for an ANR, the main thread's frames from the trace
                if (e.reason == ApplicationExitInfo.REASON_ANR) anrMainThread(e)?.let {
                    note(context, "  main thread: $it", e.timestamp)
                }
                // a TROUBLE exit of any process is a crash. It counts as "stopped" when the system
                // ended a process other than the main one while it was in use, or ended a live
                // connection outside an update, either in the foreground (importance up to that of a
                // foreground service) or for a BY_PHONE reason.
                val notable = when {
                    e.reason in TROUBLE -> "crashed"
                    (e.processName != context.packageName && e.reason !in BY_USER &&
                        e.reason !in ORDINARY && e.importance < RunningAppProcessInfo.IMPORTANCE_CACHED) ||
                        (linked != null && !updated &&
                         (e.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE || e.reason in BY_PHONE)) -> "stopped"
                    else -> null
                }
                severity = worse(severity, notable)
            }
        }
        // Drop the markers handled above; lines appended meanwhile stay for the next pass.
        if (ended.isNotEmpty()) {
            val processed = ended.toSet()
            try {
                // The file is read again so that lines appended since the first read survive; only
                // lines handled in this pass are dropped.
                val remaining = readLines(endedMarkers).filter { it !in processed }
                if (remaining.isEmpty()) endedMarkers.delete() else endedMarkers.writeText(
                    remaining.joinToString("\n", postfix = "\n"))
            } catch (_: Exception) {}
        }
        // Preferences are written only when a newer exit was seen.
        if (highest != seen) {
            val editor = prefs.edit().putLong(SEEN, highest)
            // Exits are ascending, so this keeps the newest link-process exit of this pass.
            if (linkExit != null) editor
                .putString("linkExitReason", reasonName(linkExit.reason))
                .putLong("linkExitAt", linkExit.timestamp)
                .putBoolean("linkExitConnected", linkExitConnected)
            editor.apply()
        }
        return severity
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun anrMainThread(exit: ApplicationExitInfo): String? = try {
        exit.traceInputStream?.let { stream ->
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { reader ->
                // only the first 256K characters of the trace are read
                val buffer = CharArray(262_144)
                var filled = 0
                // A single read may return fewer characters than asked, so reading repeats until
                // the buffer is full or the stream ends.
                while (filled < buffer.size) {
                    val read = reader.read(buffer, filled, buffer.size - filled)
                    if (read < 0) break
                    filled += read
                }
                val trace = String(buffer, 0, filled)
                // The main thread's block begins at its quoted name and ends at the first blank
                // line; only frame and lock lines are kept, at most six.
                val mainAt = trace.indexOf("\"main\"")
                if (mainAt < 0) null
                else trace.substring(mainAt).lineSequence().drop(1).map { it.trim() }
                    .takeWhile { it.isNotEmpty() }
                    .filter { it.startsWith("at ") || it.startsWith("native:") || it.startsWith("- ") }
                    .take(6)
                    .joinToString(" < ")
            }
        }
    } catch (_: Exception) { null }

    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "not responding (ANR)"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low memory"
        ApplicationExitInfo.REASON_EXIT_SELF -> "exited by itself"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user stopped"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission change"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency died"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive resource usage"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization failure"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "app updated"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "app disabled or changed"
        ApplicationExitInfo.REASON_FREEZER -> "freezer"
        ApplicationExitInfo.REASON_OTHER -> "other (system or phone maker)"
        else -> "reason $reason"
    }

    // One line for an error: up to four throwables of its cause chain, each with its
    // top six frames.
    fun describe(error: Throwable): String {
        val parts = ArrayList<String>()
        var e: Throwable? = error
        while (e != null && parts.size < 4) {
            val frames = e.stackTrace.take(6)
                .joinToString(" < ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
            parts += "$e at $frames"
            // A cause that is the throwable itself ends the chain instead of repeating it.
            e = e.cause.let { if (it === e) null else it }
        }
        return parts.joinToString(" | caused by ")
    }

    /** Puts a Recorder in front of the current default handler, if none is there yet. The
     *  Recorder logs the crash and marks a report as due, then hands the error on. */
    fun install(context: Context, process: String) {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // A second Recorder in the chain would log each crash twice.
        if (current is Recorder) return
        Thread.setDefaultUncaughtExceptionHandler(
            Recorder(context.applicationContext, process, current))
    }

    class Recorder(private val app: Context, private val process: String,
                   private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            try {
                note(app, "$process process crashed (${thread.name}): ${describe(error)}")
                // Always "crashed", replacing a pending "stalled"; markReportDue never overwrites
                // an existing mark.
                File(app.dataDir, PENDING).writeText("crashed")
            } catch (_: Throwable) {
                // recording must never make the crash worse
            }
            // The error is handed on, so the previous handler's behaviour is kept.
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * A lower index in SEVERITY is worse and nulls are dropped. Example: worse("stalled",
     * "crashed") is "crashed"; worse(null, null) is null.
     */
    private fun worse(a: String?, b: String?) =
        listOfNotNull(a, b).minByOrNull { SEVERITY.indexOf(it) }

    // Report kinds, most severe first.
    private val SEVERITY = listOf("crashed", "stopped", "stalled")

    private const val LINK = "link"
    // "pid since" lines of link processes that ended while connected
    private const val LINK_ENDED = "link.ended"
    // "pid since" of the link process holding the connection
    private const val LINK_ACTIVE = "link.active"

    private fun parseLink(line: String): Pair<Int, Long>? = try {
        // A line needs "pid since"; a missing or non-numeric field throws and yields null.
        val fields = line.trim().split(' ')
        Pair(fields[0].toInt(), fields[1].toLong())
    } catch (_: Exception) { null }

    // The kind written to crash.pending, or null without one; unknown contents count as "stalled"
    private fun pendingKind(context: Context): String? {
        val f = File(context.dataDir, PENDING)
        if (!f.exists()) return null
        val kind = try { f.readText().trim() } catch (_: Exception) { "" }
        return if (kind in SEVERITY) kind else "stalled"
    }

    private fun readLines(file: File): List<String> = try {
        file.readLines().filter { it.isNotBlank() }
    } catch (_: Exception) { emptyList() }

    /**
     * A missing or unreadable marker gives null.
     */
    private fun readLink(file: File) = try { parseLink(file.readText()) } catch (_: Exception) { null }

    /** When and whether-connected the link process last ended, and why; null if none was recorded. */
    fun lastLinkExit(context: Context): Triple<Long, Boolean, String>? {
        val prefs = context.getSharedPreferences("pontis.exits", Context.MODE_PRIVATE)
        val reason = prefs.getString("linkExitReason", null) ?: return null
        return Triple(prefs.getLong("linkExitAt", 0), prefs.getBoolean("linkExitConnected", false), reason)
    }

    /** When the current link marker's connection began, or null without a marker. */
    fun linkMarkerSince(context: Context): Long? =
        readLink(File(context.dataDir, LINK_ACTIVE))?.second

    /** Run when a link process starts. A marker from another pid, or one older than this
     *  process, means the previous connection process ended while connected: it is logged,
     *  a marker of another pid is kept in link.ended, and the marker is removed. */
    fun linkProcessStarted(context: Context) {
        val active = File(context.dataDir, LINK_ACTIVE)
        val link = readLink(active) ?: return
        val (pid, since) = link
        // Wall-clock start of this process: now minus its uptime. Example: now 1_000_000,
        // elapsedRealtime 50_000, start at 40_000 gives 990_000.
        val startedAt = System.currentTimeMillis() -
            (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
        val samePid = pid == Process.myPid()
        // Same pid but a connection older than this process means the pid was reused, so the
        // marker still belongs to an ended process.
        val lifecycleEnded = !samePid || since < startedAt
        if (!lifecycleEnded) return
        note(context, "previous connection process ended while connected (connected since ${stamp(since)})" +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) "; its exit line tells why" else "")
        if (!samePid) {
            try {
                // Only markers of another pid go to link.ended, where noteRecordedExits matches
                // them to exits by pid.
                File(context.dataDir, LINK_ENDED).appendText("$pid $since\n")
            } catch (_: Exception) {}
        }
        active.delete()
    }

    /** Writes the link marker: this pid and the time the connection came up. */
    fun linkUp(context: Context) {
        try {
            File(context.dataDir, LINK_ACTIVE)
                .writeText("${Process.myPid()} ${System.currentTimeMillis()}")
        } catch (_: Exception) {}
    }

    /** Removes the link marker. */
    fun linkDown(context: Context) {
        File(context.dataDir, LINK_ACTIVE).delete()
    }

    /** Whether service.log or its older copy contains [text]. */
    fun logMentions(context: Context, text: String): Boolean =
        listOf(LOG, LOG_OLD).any { name ->
            try {
                File(context.dataDir, name).useLines { lines -> lines.any { it.contains(text) } }
            } catch (_: Exception) { false }
        }

    /** Marks a report as due ("stalled") unless one is already pending. */
    fun markReportDue(context: Context) {
        try {
            val f = File(context.dataDir, PENDING)
            // An existing mark, such as "crashed", is never replaced by "stalled".
            if (!f.exists()) f.writeText("stalled")
        } catch (_: Exception) {}
    }

    /** Appends a timestamped line to service.log. */
    fun note(context: Context, line: String, at: Long = System.currentTimeMillis()) {
        try {
            val f = File(context.dataDir, LOG)
            FileOutputStream(f, true).use {
                // Newlines become spaces so every entry stays on one line for logMentions and
                // readers of the file.
                it.write("${stamp(at)} ${line.replace("\n", " ")}\n".toByteArray())
            }
        } catch (_: Exception) {
            // logging must never crash the app
        }
    }

    /**
     * A new formatter on each call, so no SimpleDateFormat instance is shared between threads.
     */
    private fun stamp(at: Long) =
        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(java.util.Date(at))

    // Logs the device, Android version and app version.
    fun noteDevice(context: Context) {
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) { null } ?: "unknown"
        note(context, "device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} " +
            "(API ${Build.VERSION.SDK_INT}), Pontis $version")
    }

    // The report kind now due, or null; at most one report an hour.
    fun noteExits(context: Context): String? {
        val prefs = context.getSharedPreferences("pontis.exits", Context.MODE_PRIVATE)
        val pending = pendingKind(context)
        val exits = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) noteRecordedExits(context) else null
        val kind = worse(exits, pending) ?: return null
        // Within an hour of the last send (SENT, 0 if never) nothing is returned, yet the exits of
        // this pass are already past SEEN and are not reconsidered; crash.pending stays until
        // reportSent.
        val tooSoon = System.currentTimeMillis() - prefs.getLong(SENT, 0) <= 3_600_000 // an hour
        return kind.takeIf { !tooSoon }
    }

    /** A report was sent: clear the pending mark and remember when. */
    fun reportSent(context: Context) {
        File(context.dataDir, PENDING).delete()
        context.getSharedPreferences("pontis.exits", Context.MODE_PRIVATE)
            .edit().putLong(SENT, System.currentTimeMillis()).apply()
    }

}
