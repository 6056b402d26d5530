/*
 * Plain JVM tests of the pure functions and small state machines: feed collection, retry delays,
 * HLS URL and episode choice, preload permission, the play and visit clocks, watch sessions, the
 * nudge queue and account input checks. No Android or server is involved. Where time matters, a
 * lambda reads a local now variable, so each step sets the clock by hand.
 */
package com.galnotix.app.rules

import com.galnotix.app.account.Moment
import com.galnotix.app.account.Nudge
import com.galnotix.app.account.emulatorLike
import com.galnotix.app.account.looksLikeEmail
import com.galnotix.app.account.normalizeInvite
import com.galnotix.app.account.reportKind
import com.galnotix.app.data.Episode
import com.galnotix.app.data.FeedItem
import com.galnotix.app.data.NetState
import com.galnotix.app.data.PlayClock
import com.galnotix.app.data.WatchSession
import com.galnotix.app.data.collectFeed
import com.galnotix.app.data.ownHls
import com.galnotix.app.data.pickEpisode
import com.galnotix.app.data.preloadPermitted
import com.galnotix.app.data.retryDelayMs
import com.galnotix.app.stats.VisibleClock
import com.galnotix.app.stats.startedBefore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on. */
class RulesTest {
    /**
     * item fills in only what the tests read: the slug, and an episode whose video is the given
     * string, or no episode at all when video is null.
     */
    private fun item(slug: String, video: String? = "v") = FeedItem(1, slug, slug, null, null, 1, null, null, null, null, 0, 0, 0, 0, null, null,
        video?.let { com.galnotix.app.data.FeedEpisode(1, null, 1, null, null, it) })

    @Test
    fun collectFeedFiltersDedupesAndStopsAtMinOrTheLastPage() = runBlocking {
        val pages = mapOf(1 to listOf("a", "b", "seen"), 2 to listOf("b", "c", "novideo"), 3 to listOf("d", "e", "f"))
        val asked = mutableListOf<Int>()
        // Page 1 gives a and b, with seen skipped; page 2 adds c but drops the repeated b and
        // novideo, which the keep filter rejects. That reaches min 3, so page 3 is never fetched.
        val batch = collectFeed(1, setOf("seen"), min = 3, keep = { it.episode != null }) { p ->
            asked += p
            pages.getValue(p).map { item(it, if (it == "novideo") null else "v") } to 3
        }
        assertEquals(listOf("a", "b", "c"), batch.items.map { it.slug })
        assertEquals(listOf(1, 2), asked)
        // The batch reports the page it stopped on and the last page that the fetch returned.
        assertEquals(2 to 3, batch.page to batch.lastPage)
        val short = collectFeed(1, emptySet(), keep = { true }) { listOf(item("x")) to null }
        assertEquals(1 to 1, short.page to short.lastPage)          // no page count: this page is the last
        assertEquals(1, short.items.size)
    }

    @Test
    fun retryDelaysDoubleFromFiveSecondsUpToAMinute() {
        // Attempts 0 and 1 both wait 5 s; after that each attempt doubles the wait until it is
        // capped at 60 s, which attempt 40 also gets.
        assertEquals(listOf(5_000L, 5_000L, 10_000L, 20_000L, 40_000L, 60_000L, 60_000L), listOf(0, 1, 2, 3, 4, 5, 40).map(::retryDelayMs))
    }

    @Test
    fun ownHlsIsOnlyThisServersHlsPath() {
        // Only the server's own origin followed by /hls/ matches, with or without a trailing slash
        // on the base; an extra path prefix or another host fails.
        assertTrue(ownHls("http://h:1/hls/a/1.m3u8", "http://h:1/"))
        assertTrue(ownHls("http://h:1/hls/a/1.m3u8", "http://h:1"))
        assertFalse(ownHls("http://h:1/x/hls/a.m3u8", "http://h:1/"))
        assertFalse(ownHls("http://cdn/hls/a.m3u8", "http://h:1/"))
    }

    @Test
    fun pickEpisodeFallsForwardThenToTheFirstPlayable() {
        val eps = listOf(Episode(1, null, 1, "u1"), Episode(2, null, 1, null), Episode(3, null, 1, " "), Episode(4, null, 1, "u4"))
        // An asked-for episode without a usable URL, null or blank, falls forward to the next
        // playable one, so 2 gives 4. Past the end it falls back to the first playable episode. A
        // list with nothing playable, or a null list, gives null.
        assertEquals(4, pickEpisode(eps, 4)?.number)
        assertEquals(4, pickEpisode(eps, 2)?.number)
        assertEquals(1, pickEpisode(eps, 9)?.number)
        assertNull(pickEpisode(listOf(Episode(1, null, 1, null)), 1))
        assertNull(pickEpisode(null, 1))
    }

    @Test
    fun preloadNeedsTheSwitchAKnownNetworkAndForWifiOnlyAnUnmeteredWifi() {
        val wifi = NetState(wifi = true, cellular = false, unmetered = true)
        // The arguments are the preload switch, the Wi-Fi-only flag and the network state. An
        // unknown network refuses. Wi-Fi-only needs unmetered Wi-Fi. Without Wi-Fi-only, cellular
        // is allowed.
        assertTrue(preloadPermitted(true, true, wifi))
        assertFalse(preloadPermitted(false, false, wifi))
        assertFalse(preloadPermitted(true, false, null))
        assertFalse(preloadPermitted(true, true, wifi.copy(unmetered = false)))
        assertFalse(preloadPermitted(true, true, NetState(wifi = false, cellular = true, unmetered = false)))
        assertTrue(preloadPermitted(true, false, NetState(wifi = false, cellular = true, unmetered = false)))
    }

    @Test
    fun playClockCountsOnlyPlayingTime() {
        var now = 100L
        val c = PlayClock { now }
        // A second set(true) does not restart the count, so 100 to 250 gives 150. Time while
        // stopped is not counted, and a new run from 1000 to 1100 adds 100, giving 250.
        c.set(true); now = 150; c.set(true); now = 250; c.set(false)
        assertEquals(150, c.elapsed())
        now = 1_000; assertEquals(150, c.elapsed())
        c.set(true); now = 1_100
        assertEquals(250, c.elapsed())
        c.reset(); assertEquals(0, c.elapsed())
    }

    @Test
    fun watchSessionReportsOnlyWhilePlayingAndChanged() {
        val w = WatchSession()
        // begin is false before open. After open nothing is active until begin returns true once.
        // settle clears active, seeked restores it and close ends it.
        assertFalse(w.begin())
        w.open("a", 2)
        assertNull(w.active)
        assertTrue(w.begin()); assertFalse(w.begin())
        assertEquals("a" to 2, w.active)
        w.settle(); assertNull(w.active)
        w.seeked(); assertEquals("a" to 2, w.active)
        w.close(); assertNull(w.active)
    }

    @Test
    fun nudgeQueuesMomentsAndShowsAtMostOneADay() {
        val n = Nudge()
        // A moment can only be triggered once. due returns the oldest queued moment, and once one
        // is shown that day nothing more is due.
        assertTrue(n.trigger(Moment.FIRST_OPEN)); assertFalse(n.trigger(Moment.FIRST_OPEN))
        n.trigger(Moment.EPISODE_3)
        assertEquals(Moment.FIRST_OPEN, n.due("d1"))
        n.shown(Moment.FIRST_OPEN, "d1")
        assertNull(n.due("d1"))
        assertFalse(n.trigger(Moment.FIRST_OPEN))                    // done moments don't come back
        // save and load keep the queue and the done set, so EPISODE_3 is due on the next day.
        // onRegistered empties the queue and refuses new triggers, and an unreadable saved string
        // loads as empty.
        val back = Nudge.load(n.save())
        assertEquals(Moment.EPISODE_3, back.due("d2"))
        back.onRegistered()
        assertNull(back.due("d3"))
        assertFalse(back.trigger(Moment.FAVORITE))
        assertTrue(Nudge.load("garbage").let { it.done.isEmpty() && it.queue.isEmpty() })
    }

    @Test
    fun accountChecks() {
        // Invites are trimmed, stripped of spaces, upper-cased and have the full-width hyphen
        // replaced; a blank invite gives an empty string, and one too short or too long gives
        // null.
        assertEquals("AB12CD-7", normalizeInvite(" ab 12cd－7 "))
        assertEquals("", normalizeInvite("  "))
        assertNull(normalizeInvite("AB12"))
        assertNull(normalizeInvite("AB12CD-123"))
        // The email check trims its input and accepts a plus tag; a domain without a dot fails,
        // and so does a 121-character address.
        assertTrue(looksLikeEmail(" a.b+c@mail.example.cn "))
        assertFalse(looksLikeEmail("a@b"))
        assertFalse(looksLikeEmail("x".repeat(116) + "@a.cn"))
        // When the second argument is true, a kind of new becomes undetermined; without it new
        // stays new, and existing is always kept.
        assertEquals("undetermined", reportKind("new", true))
        assertEquals("new", reportKind("new", false))
        assertEquals("existing", reportKind("existing", true))
        // A generic fingerprint or a ranchu value counts as an emulator; the values of a
        // retail-looking device do not.
        assertTrue(emulatorLike("generic/sdk/x", "m", "", "", "", "", ""))
        assertTrue(emulatorLike("google/x", "m", "", "", "", "", "ranchu"))
        assertFalse(emulatorLike("xiaomi/x/y:13/test-keys", "M2012", "Xiaomi", "xiaomi", "venus", "venus", "qcom"))
    }

    @Test
    fun visibleClockCutsSegmentsAndBridgesRecreation() {
        var now = 0L
        val log = mutableListOf<String>()
        val c = VisibleClock({ now }, { log += "enter" }, { log += "seg $it" }, { log += "leave" })
        // Trace: started at 0 enters, and the tick at 30 s cuts a 30 s segment. The stop at 31 s
        // is followed by a start at 32 s, within 2 s, so the visit goes on. The stop at 40 s is
        // not followed by a start within 2 s, so the tick at 43 s cuts 30 to 40 s, a 10 s segment,
        // and leaves.
        c.started(); now = 30_000; c.tick()
        now = 31_000; c.stopped(recreating = true); now = 32_000; c.started()   // rotated: same visit
        now = 40_000; c.stopped(recreating = true); now = 43_000; c.tick()       // not back within 2 s
        assertEquals(listOf("enter", "seg 30000", "seg 10000", "leave"), log)
        log.clear(); c.started(); now += 900_000; c.stopped(recreating = false)
        assertEquals(listOf("enter", "seg 600000", "leave"), log)                 // a segment is capped at 10 min
        // startedBefore is true only when the third value is above the first minus the second:
        // 7100 is above 10000 − 3000, while 7000 is not.
        assertTrue(startedBefore(10_000, 3_000, 7_100))
        assertFalse(startedBefore(10_000, 3_000, 7_000))
    }
}
