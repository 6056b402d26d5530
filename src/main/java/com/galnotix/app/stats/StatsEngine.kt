package com.galnotix.app.stats

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * The collection engine: the persisted install state, the trusted clock
 * (monotonic counter + per-boot anchor), the local queue, the flush loop and
 * the request body builder.
 *
 * This class owns only decisions and persistence; the network sits behind
 * [Transport] and every timing input comes from [elapsed].
 */
class StatsEngine(
    dir: File,
    private val transport: Transport,
    private val boot: String,
    private val elapsed: () -> Long,
    private val versionCode: Int,
    private val versionName: String,
    firstRun: () -> Pair<String, Channel>,
) {

    private val gson = Gson()
    /**
     * Written whole through writeAtomic on every save, so a crash mid-write cannot leave half a
     * state behind.
     */
    private val file = File(dir, "state.json")

    /**
     * Disables asked so far. [askOff] also creates a mark file at once, so a
     * process death before [setUserOn] runs still leaves collection off on the
     * next start. A counter rather than a boolean, so several asks in a row are
     * each matched by one carried-out disable.
     */
    private val offAsked = AtomicInteger()
    private val offMark = File(dir, "off")
    /**
     * Cleared whenever the identity changes or collection goes off, so queued events are only ever
     * sent under the identity that recorded them.
     */
    private val queue = EventQueue(File(dir, "queue.jsonl"))

    /** The persisted install identity + queue state. */
    val state: StatsState

    /**
     * False when no usable identity could be established (persisted or freshly
     * created) - collection then stays off.
     */
    val usable: Boolean

    /** Whether events are recorded right now. */
    val collecting: Boolean get() = usable && state.userOn && state.remoteOn && !halted

    /**
     * A switch-off was asked but not yet carried out by [setUserOn]; until
     * then, recording and sending stay stopped.
     */
    private val halted: Boolean
        get() = offAsked.get() != offDone

    /** Disables already carried out (the persisted `userOn=false` in [state]). */
    private var offDone = 0

    /** Events waiting for the network. */
    val pending: Int get() = queue.size

    /** The channel code, when the channel state is "ok". */
    val channelCode: String?
        get() = if (state.channelState == "ok") Channel("ok", state.channelToken).getCode() else null

    /**
     * Consecutive failures since the last success. This sets the step of the backoff ladder in
     * fail().
     */
    private var fails = 0

    /** Earliest elapsed-realtime instant at which the network may be tried. */
    private var nextAt = 0L

    /** The last failure was "cannot reach the server at all". */
    private var offline = false

    /** elapsed instant of the last successful config call. */
    private var configAt = -1L

    /** current batch size - halved when the server refuses one as too large (413/422). */
    private var batch = MAX_BATCH

    /** Per-process generation, bumped by [askReset] and by [reset]. */
    private val generation = AtomicInteger()
    /**
     * Changes whenever askReset or reset runs, so a value read earlier no longer matches once the
     * identity has been replaced.
     */
    val identity get() = generation.get()

    /** Bump the generation ahead of a [reset] that is then called with asked = true. */
    fun askReset() { generation.incrementAndGet() }

    /**
     * Load the persisted identity, or mint a new one on first run. A corrupt
     * or missing file yields a fresh identity, and one that cannot be written
     * yields [usable] == false.
     */
    init {
        dir.mkdirs()
        // A read error, a parse error or a state failing valid() all fall through to minting a
        // fresh identity.
        val persisted = runCatching {
            if (file.exists()) gson.fromJson(file.readText(), StatsState::class.java) else null
        }.getOrNull()?.takeIf { it.valid() }

        if (persisted != null) {
            state = persisted
            usable = true
            // A disable asked in an earlier process left its mark; carry it out now.
            if (offMark.exists()) {
                persisted.userOn = false
                // Events recorded before the disable must not go out after it.
                queue.clear()
                // If the state is not writable, keep the mark so the next
                // process repeats this instead of forgetting it.
                if (save()) offMark.delete()
            }
        } else {
            // firstRun is consulted only here, when no valid persisted state exists.
            val (kind, channel) = firstRun()
            state = StatsState().apply {
                id = UUID.randomUUID().toString()
                secret = newSecret()
                this.kind = kind
                channelState = channel.state
                channelToken = channel.token
            }
            // Events left from an earlier identity must not be sent under this new one.
            queue.clear()
            // If this first save fails, usable stays false, and collecting and flush stay off for
            // the whole process.
            usable = save()
        }
    }

    /** Atomically persist [state]. Returns false when the write fails. */
    fun save(): Boolean {
        val json = gson.toJson(state)
        return writeAtomic(file, json)
    }

    /** Append one event to the local queue, only while [collecting]. */
    fun record(event: Event) {
        if (collecting) queue.add(event)
    }

    /**
     * Record the activation event exactly once for this install. Guarded by
     * the persisted flag so it can never repeat.
     */
    fun activateOnce(event: () -> Event) {
        if (!usable || state.activated) return
        record(event())
        state.activated = true
        save()
    }

    /**
     * The current session. A new one is made after a gap of at least
     * [SESSION_GAP] or when the boot changed. Call [touch] to keep it alive.
     */
    fun sessionFor(now: Long): String {
        // Example: sessionAt 0, now 1,800,000 (exactly SESSION_GAP) gives a new session, while
        // 1,799,999 keeps the old one.
        if (state.session.isEmpty() || state.sessionBoot != boot ||
            now - state.sessionAt >= SESSION_GAP
        ) {
            state.session = UUID.randomUUID().toString()
        }
        touch(now)
        return state.session
    }

    /** Record "active at [now]" so the next session knows how stale it is. */
    fun touch(now: Long) {
        state.sessionBoot = boot
        state.sessionAt = now
        save()
    }

    /**
     * Ask for collection to stop, marking it on disk first: even an immediate
     * process death cannot turn the change back into "on".
     */
    fun askOff() {
        // The counter is raised before the mark is written, so halted is true at once in this
        // process even if the file cannot be created.
        offAsked.incrementAndGet()
        // A zero-byte file; a failure to create it is ignored.
        runCatching { offMark.createNewFile() }
    }

    /**
     * Turn collection on or off. Turning it off clears the queue and carries
     * out one asked disable. The off mark is removed only once the state is
     * saved and no disable is still pending.
     */
    fun setUserOn(on: Boolean) {
        state.userOn = on
        if (!on) {
            queue.clear()
            // offDone never passes offAsked, so a disable with no prior askOff leaves both counts
            // unchanged.
            if (offDone < offAsked.get()) offDone++
        }
        // The mark stays when the save fails or another asked disable is still open.
        if (save() && !halted) offMark.delete()
    }

    /**
     * Drop the backoff when the last failure was the server being unreachable,
     * so the next flush tries again at once.
     */
    fun retrySoon() {
        // Only a code-0 failure is skipped. Server errors keep their backoff.
        if (offline) nextAt = 0
    }

    /**
     * Start over with a fresh identity.
     *
     * @param asked whether the generation was already bumped through [askReset]
     *   for this reset.
     */
    fun reset(asked: Boolean = false) {
        if (!asked) askReset()
        queue.clear()
        // The old id and secret survive only if deleteMine queued them first.
        state.id = UUID.randomUUID().toString()
        state.secret = newSecret()
        state.kind = "reset"
        // Marked activated so no activation event follows for the new identity.
        state.activated = true
        // An empty session forces sessionFor to mint a new one.
        state.session = ""
        save()
    }

    /**
     * Queue the deletion of the current identity, switch to a fresh one and
     * try the deletion right away.
     */
    fun deleteMine(asked: Boolean = false): DeleteResult {
        val old = state.id
        // The secret is copied before reset() replaces it, because the server needs the old id and
        // secret pair.
        state.deletes.add(StatsState.Pending().apply {
            id = old
            secret = state.secret
        })
        reset(asked)
        // Try the deletion now, ignoring any backoff.
        nextAt = 0
        sendDeletes()
        return when {
            // refused holds only this process's refusals, and it is checked before the waiting
            // list.
            old in refused -> DeleteResult.REFUSED
            // Still queued means the attempt failed for another reason and now waits out the
            // backoff.
            state.deletes.any { it.id == old } -> DeleteResult.WAITING
            else -> DeleteResult.DONE
        }
    }

    /** Identities the server has not confirmed deleting yet (kept across processes). */
    val deletesWaiting get() = state.deletes.size

    /** Identities the server refused to delete (403/422), kept across processes. */
    val deletesRefused get() = state.deletesRefused

    // Per-process record of the identities the server refused to delete, so
    // deleteMine can report it for the identity the user just acted on.
    private val refused = HashSet<String>()

    /**
     * Run one round of work. Returns the milliseconds to wait before calling
     * again, or null when there is nothing left to do (or statistics should
     * not run at all). [allowed] gates the config refresh and event sending.
     */
    fun flush(allowed: Boolean): Long? {
        if (!usable) return null
        val now = elapsed()
        // Inside the backoff window, report the time left instead of working.
        if (now < nextAt) return nextAt - now

        // Deletions go first, even while collection is off.
        if (!sendDeletes()) return waitMs()

        // A pending disable stops collection: no config refresh, no batches.
        if (allowed && state.userOn && !halted) {
            // While the server has collection off, check back every hour.
            val interval = if (state.remoteOn) CONFIG_EVERY else CONFIG_EVERY_OFF
            // Config also calibrates the clock for this boot.
            if (configAt < 0 || now - configAt >= interval ||
                !state.anchors.containsKey(boot)
            ) {
                if (!config()) return waitMs()
            }

            // Re-checked every round, because a reply can turn remoteOn off or a reset can empty
            // the queue mid-loop.
            while (state.remoteOn && !halted && queue.size > 0) {
                if (!send()) return waitMs()
            }
        }
        // Reached only once deletions are drained and sending is either not allowed or finished.
        return null
    }

    /**
     * Never below 1s, so a caller loop cannot spin even when nextAt has already passed.
     */
    private fun waitMs(): Long = (nextAt - elapsed()).coerceAtLeast(1000)

    private fun ok() {
        fails = 0
        nextAt = 0
    }

    /**
     * Failure backoff: 30s doubling to a 30min cap, or the server's
     * Retry-After (at most 1h) - whichever is larger. Returns false so callers
     * can `return fail(...)`.
     */
    private fun fail(r: Reply): Boolean {
        fails += 1
        // Code 0 marks the server as unreachable, which is the only case where retrySoon skips the
        // wait.
        offline = r.code == 0
        // The shift is held to 0..6 so it cannot overflow: fails 1 gives 30s, 2 gives 60s, 6 gives
        // 16min, and 7 or more gives 32min, cut to the 30min cap.
        val backoff = minOf(30_000L shl (fails - 1).coerceIn(0, 6), 30 * 60_000L)
        // Retry-After is held to 0..3600 s so a negative or huge value is ignored; e.g. 120 gives
        // 120,000 ms.
        val server = r.retryAfterSec.coerceIn(0L, 60 * 60L) * 1000
        nextAt = elapsed() + maxOf(backoff, server)
        return false
    }

    /** Send every pending deletion; a confirmed or refused one is removed. */
    private fun sendDeletes(): Boolean {
        while (state.deletes.isNotEmpty()) {
            // Always the head, so a transient failure leaves that identity first in line and the
            // order is kept.
            val item = state.deletes[0]
            val r = transport.call(
                "api/v1/stats/delete",
                gson.toJson(
                    mapOf("install_id" to item.id, "secret" to item.secret),
                ),
            )
            // Only an explicit `deleted: true` confirms the deletion.
            val confirmed = runCatching {
                // A missing or non-boolean field throws, and runCatching turns that into "not
                // confirmed".
                data(r)?.get("deleted")?.asBoolean
            }.getOrNull() == true
            // 403/422 mean the server refuses; anything else is retried later.
            if (confirmed) {
                state.deletes.removeAt(0)
            } else if (r.code != 403 && r.code != 422) {
                return fail(r)
            } else {
                refused += item.id
                state.deletesRefused += 1
                state.deletes.removeAt(0)
            }
            // Saved after each item so finished deletions stay finished across a process death.
            save()
        }
        return true
    }

    /**
     * Fetch the policy + recalibrate, sent without a body. The anchor is
     * taken against the midpoint of the call.
     */
    private fun config(): Boolean {
        val start = elapsed()
        val r = transport.call("api/v1/stats/config", json = null)
        val d = data(r) ?: return fail(r)
        // Midpoint of the round trip: start 10,000 and end 10,400 give receivedAt 10,200,
        // splitting the latency evenly.
        learn(d, receivedAt = (start + elapsed()) / 2)
        configAt = elapsed()
        ok()
        return true
    }

    private fun data(r: Reply): JsonObject? = if (r.code == 200) {
        runCatching {
            // Anything other than a 200 whose JSON object holds a "data" object yields null.
            JsonParser.parseString(r.body).asJsonObject.getAsJsonObject("data")
        }.getOrNull()
    } else null

    /**
     * Apply the parts of a response that can be read: the clock anchor for
     * this boot and the server's enabled flag. A malformed or absent field is
     * simply skipped.
     */
    private fun learn(d: JsonObject, receivedAt: Long) {
        val serverTime = runCatching { d.get("server_time").asLong }.getOrNull()
        if (serverTime != null) {
            // Keyed by boot; only the 20 newest boots are kept.
            state.anchors.remove(boot)
            // Example: server_time 5,000,000 at receivedAt 200 stores 4,999,800.
            state.anchors[boot] = serverTime - receivedAt
            while (state.anchors.size > 20) state.anchors.remove(state.anchors.keys.first())
        }
        runCatching { d.get("enabled").asBoolean }.onSuccess { remote ->
            state.remoteOn = remote
            if (!remote) queue.clear()
        }
        // Saved even when neither field could be read.
        save()
    }

    /**
     * Send the oldest batch. Only acknowledged events are removed; on 403/410
     * the identity is reset; on 413/422 the batch is halved, and a single
     * event that still fails is dropped. Returns false when the caller should
     * stop and wait.
     */
    private fun send(): Boolean {
        // This local shadows the field, and this.batch below sets the size of the next request.
        val batch = queue.first(batch)
        val now = elapsed()
        val r = transport.call("api/v1/stats/events", gson.toJson(body(batch, now)))
        if (r.code == 200) {
            val d = data(r) ?: return fail(r)
            learn(d, receivedAt = (now + elapsed()) / 2)
            // The server turned collection off; learn() already cleared the queue.
            if (!state.remoteOn) { ok(); return true }
            val acks = runCatching { d.getAsJsonArray("ack").map { it.asString } }.getOrElse { emptyList() }
            // The acks count only when at least one names an event of this batch.
            if (acks.none { ack -> batch.any { it.id == ack } }) return fail(r)
            // Unacknowledged events stay queued and go out in a later batch.
            queue.remove(acks)
            this.batch = MAX_BATCH
            ok()
            return true
        }
        when (r.code) {
            403, 410 -> {
                // reset() clears the queue, so the flush loop ends after this.
                reset()
                ok()
                return true
            }
            413, 422 -> {
                // These repeat for identical bytes, so the same event would
                // block the head of the queue forever.
                if (batch.size > 1) {
                    // Halving from 50 goes 25, 12, 6, 3, 1. Only a single event still refused is
                    // dropped.
                    this.batch = batch.size / 2
                } else {
                    queue.remove(batch.map { it.id })
                    this.batch = MAX_BATCH
                }
                // Not fail(): this is not a fault to back off from.
                return true
            }
        }
        // Throttling, server faults and any other status count toward the
        // backoff without touching the queue.
        return fail(r)
    }

    /** The request body: install identity, app version and the events. */
    private fun body(
        events: List<Event>,
        now: Long,
    ): JsonObject = JsonObject().apply {
        add(
            "install",
            JsonObject().apply {
                addProperty("id", state.id)
                addProperty("secret", state.secret)
                addProperty("kind", state.kind)
                addProperty("channel_state", state.channelState)
                // The token is omitted when null, never sent as null.
                state.channelToken?.let { addProperty("channel_token", it) }
            },
        )
        addProperty("version_code", versionCode)
        addProperty("version_name", versionName)
        add("events", JsonArray().apply {
            for (e in events) {
                val epoch = eventAge(e, boot, now, state.anchors)
                add(
                    JsonObject().apply {
                        addProperty("id", e.id)
                        addProperty("type", e.type)
                        addProperty("session", e.session)
                        addProperty("version_code", e.version)
                        addProperty("age_ms", epoch ?: 0L)
                        // Without an age from eventAge, age_ms is 0 and trusted is false, so the
                        // two cases stay distinguishable.
                        addProperty("trusted", epoch != null)
                        // Optional fields are omitted, never sent as null.
                        e.play?.let { addProperty("play", it) }
                        e.drama?.let { addProperty("drama", it) }
                        e.episode?.let { addProperty("episode", it) }
                        e.auto?.let { addProperty("auto", it) }
                        e.ms?.let { addProperty("ms", it) }
                        e.from?.let { addProperty("from_ms", it) }
                        e.to?.let { addProperty("to_ms", it) }
                        e.media?.let { addProperty("media_ms", it) }
                        e.reason?.let { addProperty("reason", it) }
                    },
                )
            }
        })
    }

    companion object {
        /** Config refresh interval while the server has collection on: 6 h. */
        private const val CONFIG_EVERY = 6 * 60 * 60_000L

        /** Config refresh interval while the server has collection off: 1 h. */
        private const val CONFIG_EVERY_OFF = 60 * 60_000L

        /** A gap at least this long starts a new session. */
        const val SESSION_GAP = 30 * 60_000L

        /** Upper bound on events per request. */
        const val MAX_BATCH = 50
    }
}
