/*
 * Collects usage events and posts them to the stats server, but only when the user has opted in,
 * the stored state allows remote sending, and the API base is the build's default. Lifecycle
 * callbacks feed VisibleClock, which reports entering the foreground, visible time segments and
 * leaving. Play trackers report through track(). Every engine call runs on one daemon worker
 * thread, so engine state is only changed in submission order. flush() keeps at most one pending
 * upload and moves it earlier when a sooner one is asked for. If the engine cannot be created or
 * reports itself unusable, engine stays null and every entry point does nothing.
 */
package com.galnotix.app.stats

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.galnotix.app.BuildConfig
import com.galnotix.app.data.Net
import com.galnotix.app.data.Prefs
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Stats {

    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "stats").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())

    /**
     * Measures visible time on uptimeMillis. Each reported segment becomes a "visible" event whose
     * duration is that segment's milliseconds.
     */
    private val clock = VisibleClock(
        now = SystemClock::uptimeMillis,
        enter = { onForeground() },
        segment = { track("visible", null, it) },
        leave = { onBackground() },
    )

    /**
     * Runs once a second while the app is visible. onForeground starts it and onBackground stops
     * it.
     */
    private val tick = Runnable { onTick() }

    /**
     * Written once in init and read from the main thread and the worker.
     */
    @Volatile private var engine: StatsEngine? = null
    /**
     * Set on the worker by sessionFor. event() stamps it into each event, and track() drops events
     * while it is still empty.
     */
    @Volatile private var session = ""

    @Volatile private var userOnCache = true
    /**
     * Elapsed realtime of the last clock restart. Visible and watch spans that began before it are
     * not reported.
     */
    @Volatile private var onSince = 0L
    private var ticks = 0
    private var boot = ""
    private var scheduled: ScheduledFuture<*>? = null
    /**
     * The last result of can(), starting true. check() restarts the clock only on a change from
     * false to true, so time spent while sending was off is not credited.
     */
    private var could = true

    /**
     * Any exception while building the engine leaves engine null, which makes the rest of the
     * object inert.
     */
    fun init(app: Application) {
        val created = runCatching {
            // Boot id: the system boot count when readable, otherwise a random per-process id.
            boot = runCatching { Settings.Global.getInt(app.contentResolver, "boot_count") }
                .getOrDefault(-1)
                .let { if (it >= 0) "b$it" else "p${UUID.randomUUID()}" }
            val client = OkHttpClient.Builder()
                .connectTimeout   (10, TimeUnit.SECONDS)
                .readTimeout      (15, TimeUnit.SECONDS)
                .callTimeout      (30, TimeUnit.SECONDS)
                .build()
            // The engine decides when to call firstRun. That call pairs the install kind with the
            // channel read from the installed APK file.
            StatsEngine(
                dir         = File(app.noBackupFilesDir, "stats"),
                transport   = { path, body -> call(client, path, body) },
                boot        = boot,
                elapsed     = SystemClock::elapsedRealtime,
                versionCode = BuildConfig.VERSION_CODE,
                versionName = BuildConfig.VERSION_NAME,
                firstRun    = {
                    val pi = app.packageManager.getPackageInfo(app.packageName, 0)
                    val installed = hasOldData(app.dataDir, app.cacheDir)
                    val kind = classifyInstall(installed, pi.firstInstallTime, pi.lastUpdateTime, BuildConfig.STATS_EPOCH_MS)
                    kind to ChannelReader.read(File(app.applicationInfo.sourceDir))
                },
            )
        }.getOrNull() ?: return
        if (!created.usable) return
        // The opt-in flag is seeded from the engine's stored state, so it holds before any setter
        // call.
        userOnCache = created.state.userOn
        engine = created
    }

    /**
     * Does nothing unless init produced an engine. Call it after init.
     */
    fun start(app: Application) {
        if (engine == null) return
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity)  = clock.started()
            // Passes along whether the stop is part of a configuration change.
            override fun onActivityStopped(a: Activity)  = clock.stopped(a.isChangingConfigurations)
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity)  {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        // When a network appears, the engine is told to retry soon and a flush is scheduled at
        // once.
        Net.listen {
            if (Net.current() != null) {
                work { it.retrySoon() }
                flush(0)
            }
        }
    }

    val available: Boolean get() = engine != null

    private fun can(): Boolean = userOnCache && engine?.state?.remoteOn == true && official()

    private fun restartClock() {
        onSince = SystemClock.elapsedRealtime()
        clock.restart()
    }

    private fun check() {
        val now = can()
        // Restarting here resets onSince, so a later segment that began while sending was off gets
        // dropped.
        if (now && !could) restartClock()
        could = now
    }

    private fun onTick() {
        check()
        clock.tick()
        // Returning without reposting ends the once-a-second loop until the next foreground.
        if (!clock.visible) return
        val sys = SystemClock.elapsedRealtime()
        // Persist a heartbeat every 30 ticks.
        if (++ticks % 30 == 0) work { it.touch(sys) }
        main.postDelayed(tick, 1000)
    }

    private fun onForeground() {
        val sys      = SystemClock.elapsedRealtime()
        // Read on the main thread before the handoff, so the worker uses the value from the moment
        // of the foreground.
        val official = official()
        work {
            session = it.sessionFor(sys)
            if (official) {
                // Runs only for the official server. The engine decides whether the activate event
                // has already been recorded. Both events are built after session is set, so they
                // carry the new session.
                it.activateOnce { event(UUID.randomUUID().toString(), "activate", sys) }
                it.record(event(UUID.randomUUID().toString(), "foreground", sys))
            }
            it.retrySoon()
        }
        // Removing first keeps a single tick loop when the app is foregrounded again.
        main.removeCallbacks(tick)
        main.post(tick)
        flush(2000)
    }

    private fun onBackground() {
        main.removeCallbacks(tick)
        val sys = SystemClock.elapsedRealtime()
        work { it.touch(sys) }
        // A short delay lets the final heartbeat reach the server soon after leaving.
        flush(500)
    }

    private fun official(): Boolean =
        runCatching { Prefs.apiBase == BuildConfig.DEFAULT_API_BASE }.getOrDefault(false)

    /**
     * Builds an Event from the current session, version and boot id. An explicit ms overrides the
     * play event's own ms.
     */
    private fun event(
        eventId: String, type: String, at: Long,
        p: PlayEvent? = null, ms: Long? = null,
    ) = Event(
        id = eventId, type = type, session = session, version = BuildConfig.VERSION_CODE, boot = boot,
        elapsed = at, play = p?.play, drama = p?.drama, episode = p?.episode, auto = p?.auto,
        ms = ms ?: p?.ms, from = p?.from, to = p?.to, media = p?.media, reason = p?.reason,
    )

    private fun track(type: String, p: PlayEvent? = null, ms: Long? = null) {
        if (!available || !userOnCache || !official()) return

        // check() touches clock state, so it runs only when called on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) check()
        val sys = SystemClock.elapsedRealtime()

        if (type == "visible" || type == "watch") {
            val credit = ms ?: p?.ms ?: 0L
            // Example: at sys 10_000 a 4_000 ms segment spans 6_000 to 10_000. With onSince 8_000,
            // startedBefore decides whether the segment is dropped.
            if (startedBefore(sys, credit, onSince)) return
        }

        // The id is fixed on the calling thread, before the worker runs.
        val eventId = UUID.randomUUID().toString()
        work {
            if (session.isEmpty()) return@work
            // A play event marked with an engine identity other than the current one is discarded.
            if (p != null && p.identity != it.identity) return@work
            it.record(event(eventId, type, sys, p, ms))
        }
        // While visible, events are batched for up to 15 s. In the background they go out after 1
        // s.
        flush(if (clock.visible) 15_000L else 1_000L)
    }

    /**
     * The tracker's mark is the engine identity when the tracker reads it, or 0 without an engine.
     */
    fun tracker(pos: () -> Long, dur: () -> Long): PlayTracker = PlayTracker(
        now  = SystemClock::uptimeMillis,
        pos  = pos,
        dur  = dur,
        mark = { engine?.identity ?: 0 },
        emit = { track(it.type, it) },
    )

    /**
     * Both a rejected submission and an exception in the block are swallowed.
     */
    private fun work(block: (StatsEngine) -> Unit) {
        val e = engine ?: return
        runCatching { worker.execute { runCatching { block(e) } } }
    }

    @Synchronized
    private fun flush(delayMs: Long) {
        val e = engine ?: return
        val run = scheduled
        if (run != null && !run.isDone) {
            // A pending flush due at or before the requested time is kept. Example: one 3 s away
            // stays when 15 s is asked, but is cancelled and replaced when 2 s is asked.
            if (run.getDelay(TimeUnit.MILLISECONDS) <= delayMs) return
            run.cancel(false)
        }
        scheduled = runCatching {
            worker.schedule({ flushNow(e) }, delayMs, TimeUnit.MILLISECONDS)
        }.getOrNull()
    }

    private fun flushNow(e: StatsEngine) {
        // Clearing first means flush requests made during this run, including the retry below,
        // schedule a new task instead of seeing this one still running.
        unschedule()
        val retry = runCatching { e.flush(official()) }.getOrNull()
        // If the engine's stored session was emptied during the flush while one was in use, a
        // fresh session is taken.
        if (session.isNotEmpty() && e.state.session.isEmpty()) {
            session = e.sessionFor(SystemClock.elapsedRealtime())
        }
        // A non-null result is the delay before the next attempt. An exception during the flush
        // yields null, so nothing is rescheduled.
        if (retry != null) flush(retry)
    }

    @Synchronized private fun unschedule() { scheduled = null }

    var userOn: Boolean
        get() = userOnCache
        set(value) {
            userOnCache = value
            restartClock()
            // Set directly after the restart, so the next check() does not restart the clock
            // again.
            could       = can()
            // askOff is called on the caller's thread. The stored flag changes later on the
            // worker.
            if (!value) engine?.askOff()
            work { it.setUserOn(value) }
        }

    /**
     * askReset and the clock restart take effect on the caller's thread, while the reset itself
     * and the new session follow on the worker.
     */
    fun reset() {
        engine?.askReset()
        restartClock()
        work {
            it.reset(asked = true)
            session = it.sessionFor(SystemClock.elapsedRealtime())
        }
    }

    fun deleteMine(done: (DeleteResult) -> Unit) {
        engine?.askReset()
        restartClock()
        work {
            // A failed delete counts as WAITING. In that case another flush is scheduled in 30 s.
            val result = runCatching { it.deleteMine(asked = true) }
                .getOrDefault(DeleteResult.WAITING)
            session = it.sessionFor(SystemClock.elapsedRealtime())
            // The callback always runs on the main thread.
            main.post { done(result) }
            if (result == DeleteResult.WAITING) flush(30_000L)
        }
    }

    /**
     * Joins a note for deletions waiting to retry with a note giving the refused count. Returns
     * null when there are neither.
     */
    fun deleteNote(): String? {
        val e = engine ?: return null
        return listOf(
            "有删除请求等待重试".takeIf   { e.deletesWaiting > 0 },
            "有 ${e.deletesRefused} 次删除被服务器拒绝".takeIf { e.deletesRefused > 0 },
        ).filterNotNull().joinToString("；").ifEmpty { null }
    }

    fun channelCode(): String? =
        runCatching { engine?.channelCode }.getOrNull()

    /**
     * Sends a POST with a JSON body when json is given, otherwise a GET, to the current API base
     * plus path.
     */
    private fun call(http: OkHttpClient, path: String, json: String?): Reply =
        try {
            val request = Request.Builder()
                .url(Prefs.apiBase + path)
                .header("Accept", "application/json")
                .header("User-Agent", "GalnotixApp/${BuildConfig.VERSION_NAME} Android")
                .apply {
                    if (json != null)
                        post(json.toRequestBody("application/json".toMediaType()))
                }
                .build()
            http.newCall(request).execute().use { response ->
                Reply(
                    code          = response.code,
                    body          = response.body.string(),
                    retryAfterSec = response.header("Retry-After")?.toLongOrNull() ?: 0L,
                )
            }
        } catch (_: IOException) {
            // Code 0 marks a transport failure with no HTTP status.
            Reply(0)
        }
}

/** Replaces [file] whole through a temporary file and a rename; false on failure. */
fun writeAtomic(file: File, text: String): Boolean = runCatching {
    // The temporary file sits in the same directory, so the rename stays within one folder.
    val tmp = File(file.parentFile, file.name + ".tmp")
    tmp.writeText(text)
    if (!tmp.renameTo(file)) {
        tmp.delete()
        error("rename failed")
    }
}.isSuccess

/** A random 64-character hex secret. */
fun newSecret(): String =
    ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

/**
 * The event's age in ms on the trusted clock at [now] (elapsed realtime of boot [boot]): directly
 * within one boot, else through both boots' anchors (server time minus elapsed realtime). Null when
 * an anchor is missing or the result is negative.
 */
fun eventAge(event: Event, boot: String, now: Long, anchors: Map<String, Long>): Long? {
    // Example across boots: with anchors old 1_000_000 and current 2_000_000, an event at elapsed
    // 50_000 seen at now 10_000 gives 2_010_000 − 1_050_000 = 960_000.
    val age = if (event.boot == boot) now - event.elapsed else {
        val then = anchors[event.boot] ?: return null
        val current = anchors[boot] ?: return null
        (current + now) - (then + event.elapsed)
    }
    // A negative age, for example from inconsistent anchors, becomes null.
    return age.takeIf { it >= 0 }
}

/**
 * The install's kind: "new" only for a first install after [epochMs] that was never updated and
 * found no data from before; "existing" for one that was there before; "undetermined" when the
 * install times can't be read.
 */
fun classifyInstall(hasOldData: Boolean, firstInstallTime: Long, lastUpdateTime: Long, epochMs: Long): String = when {
    // Unreadable times are checked first, so they never count as existing. Example: first 0 gives
    // "undetermined" even when old data exists.
    firstInstallTime <= 0L || lastUpdateTime < firstInstallTime -> "undetermined"
    // Example with epoch 50: first and last 100 with no old data gives "new", while last 200 gives
    // "existing".
    hasOldData || firstInstallTime < epochMs || lastUpdateTime != firstInstallTime -> "existing"
    else -> "new"
}

/**
 * Whether the app's folders hold files from before this start. What the app writes itself by then
 * is not counted: the stats engine's no_backup/stats, the runtime's code_cache and the lib link.
 */
fun hasOldData(dataDir: File, cacheDir: File): Boolean = listOf(dataDir, cacheDir).distinct().any { root ->
    root.walkTopDown()
        .onEnter { it == root || !(it.name == "code_cache" || it.name == "lib" || (it.name == "stats" && it.parentFile?.name == "no_backup")) }
        .any { it.isFile }
}
