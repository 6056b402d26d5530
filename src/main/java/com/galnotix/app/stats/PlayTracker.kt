package com.galnotix.app.stats

import java.util.UUID

/** One play event, as [PlayTracker] hands it to Stats.track. */
data class PlayEvent(
    val type: String,
    val play: String,
    val drama: Long,
    val episode: Int,
    val auto: Boolean,
    val identity: Int,
    val ms: Long? = null,
    val from: Long? = null,
    val to: Long? = null,
    val media: Long? = null,
    val reason: String? = null,
)

/**
 * Turns a player's calls into play events: "startup" (request to first frame), "stall"
 * (buffering while meant to play, from the position it stalled at), "seek", "loop", "error" and "watch" (ms of real playback,
 * settled on leave, close and every [SETTLE_MS] on tick). [mark] is read when a play opens, and
 * every event of that play carries it.
 */
class PlayTracker(
    private val now: () -> Long,
    private val pos: () -> Long,
    private val dur: () -> Long,
    private val mark: () -> Int,
    private val emit: (PlayEvent) -> Unit,
) {
    private var play: String? = null
    private var drama = 0L
    private var episode = 0
    private var auto = false
    private var identity = 0
    private var requestAt = -1L
    private var started = false
    private var stallAt = -1L
    private var playingSince = -1L
    private var watched = 0L

    fun open(dramaId: Long, episode: Int, explore: Boolean) {
        close()
        play = UUID.randomUUID().toString()
        drama = dramaId
        this.episode = episode
        auto = explore
        identity = mark()
        requestAt = -1L
        started = false
        stallAt = -1L
    }

    /** Playback was asked for; the startup time runs until the first frame. */
    fun request() {
        if (!started && requestAt < 0) requestAt = now()
    }

    fun firstFrame() {
        if (started || requestAt < 0) return
        started = true
        send("startup", ms = now() - requestAt)
    }

    fun buffering(on: Boolean) {
        if (on) {
            if (started && stallAt < 0) stallAt = now()
        } else if (stallAt >= 0) {
            send("stall", ms = now() - stallAt, from = pos())
            stallAt = -1L
        }
    }

    fun setPlaying(on: Boolean) {
        if (on) {
            if (playingSince < 0) playingSince = now()
        } else if (playingSince >= 0) {
            watched += now() - playingSince
            playingSince = -1L
        }
    }

    /** The user paused: the clock stops, a stall in progress is dropped, a pending startup too. */
    fun pause() {
        setPlaying(false)
        stallAt = -1L
        if (!started) requestAt = -1L
    }

    fun jump(from: Long, to: Long, seek: Boolean) {
        if (seek) send("seek", from = from, to = to)
    }

    fun loop(from: Long, to: Long) = send("loop", from = from, to = to)

    fun error(code: String) = send("error", reason = code)

    fun tick() {
        if (current() >= SETTLE_MS) settle()
    }

    /** Leaving the screen settles the watch time; the play stays open. */
    fun leave() {
        setPlaying(false)
        settle()
    }

    fun close() {
        if (play == null) return
        leave()
        play = null
    }

    private fun current(): Long = watched + if (playingSince >= 0) now() - playingSince else 0L

    private fun settle() {
        val ms = current()
        watched = 0L
        if (playingSince >= 0) playingSince = now()
        if (ms > 0) send("watch", ms = ms, media = dur().takeIf { it > 0 })
    }

    private fun send(type: String, ms: Long? = null, from: Long? = null, to: Long? = null, media: Long? = null, reason: String? = null) {
        val p = play ?: return
        emit(PlayEvent(type, p, drama, episode, auto, identity, ms, from, to, media, reason))
    }

    companion object {
        /** A watch event is settled at least this often while playing. */
        const val SETTLE_MS = 60_000L
    }
}
