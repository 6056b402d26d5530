/*
 * Checks Prefs' local storage rules and two screen formatters with Robolectric. It covers the
 * ordering, de-duplication and caps of search and watch history, marks that can be hidden, and the
 * seen map with its one-time import from history. It also covers the short texts for counts, watch
 * progress and byte sizes.
 */
package com.galnotix.app.rules

import com.galnotix.app.AppTest
import com.galnotix.app.card
import com.galnotix.app.data.Prefs
import com.galnotix.app.ui.Interact
import com.galnotix.app.ui.MyContentActivity
import com.galnotix.app.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Rules that need Android: local storage and the screens' formatting. */
class AppRulesTest : AppTest() {
    @Test
    fun searchHistoryIsNewestFirstUniqueAndCapped() {
        // Keywords are trimmed before de-duplication, so " a " moves a back to the front, and an
        // all-blank keyword is dropped.
        Prefs.pushSearch("a"); Prefs.pushSearch("b"); Prefs.pushSearch(" a "); Prefs.pushSearch("  ")
        assertEquals(listOf("a", "b"), Prefs.searchHistory())
        (1..20).forEach { Prefs.pushSearch("k$it") }
        // After 20 more pushes only 12 remain, with the newest first.
        assertEquals(12, Prefs.searchHistory().size)
        assertEquals("k20", Prefs.searchHistory().first())
    }

    @Test
    fun watchHistoryKeepsOneEntryPerDramaAndItsPosition() {
        val a = card("mimi-dangan"); val b = card("xingye-guilai")
        Prefs.savePosition(a.slug, 1, 9_000, 60_000)               // not in history yet: ignored
        assertTrue(Prefs.watchHistory().isEmpty())
        // Pushing the same drama and episode again moves it to the front, keeps a single entry and
        // keeps its saved position.
        Prefs.pushWatch(a, 1); Prefs.savePosition(a.slug, 1, 20_000, 60_000)
        Prefs.pushWatch(b, 1); Prefs.pushWatch(a, 1)
        assertEquals(listOf(a.slug, b.slug), Prefs.watchHistory().map { it.card.slug })
        assertEquals(20_000L, Prefs.resumePosition(a.slug, 1))    // same episode keeps its place
        assertTrue(Prefs.isLatest(a.slug, 1))
        // A new episode starts at 0 and becomes the last episode, still in one entry per drama.
        Prefs.pushWatch(a, 2)
        assertEquals(0L, Prefs.resumePosition(a.slug, 2))
        assertEquals(2, Prefs.lastEpisode(a.slug))
        assertEquals(2, Prefs.watchHistory().size)
        Prefs.savePosition(a.slug, 2, 55_000, 60_000)              // inside the last 8 s: start over
        assertEquals(0L, Prefs.resumePosition(a.slug, 2))
        Prefs.savePosition(a.slug, 2, 30_000, 60_000)
        // With resumePlay off, every resume position reads 0.
        Prefs.resumePlay = false
        assertEquals(0L, Prefs.resumePosition(a.slug, 2))
        Prefs.removeWatch(setOf(a.slug))
        assertEquals(listOf(b.slug), Prefs.watchHistory().map { it.card.slug })
    }

    @Test
    fun marksHideWithoutUnmarkingAndRollBack() {
        val a = card("mimi-dangan")
        Prefs.setMark("liked", a, true)
        // Hiding removes the drama from the liked list but leaves isLiked true.
        Prefs.hideMarks("liked", setOf(a.slug))
        assertTrue(Prefs.liked().isEmpty() && Prefs.isLiked(a.slug))
        Prefs.setMark("liked", a, false); Prefs.setMark("liked", a, true, rollback = true)
        assertTrue(Prefs.liked().isEmpty())                        // a rollback leaves it hidden
        // A normal set, without rollback, shows the drama again.
        Prefs.setMark("liked", a, true)
        assertEquals(listOf(a.slug), Prefs.liked().map { it.slug })
    }

    @Test
    fun seenMapImportsHistoryOnceAndClearsForGood() {
        Prefs.pushWatch(card("mimi-dangan"), 1)
        Prefs.pushWatch(card("xingye-guilai"), 1)
        // Removing feed_seen and setting seenCache to null through reflection makes the next read
        // rebuild the map, which imports the two history entries.
        app.getSharedPreferences("galnotix", 0).edit().remove("feed_seen").commit()
        Prefs::class.java.getDeclaredField("seenCache").apply { isAccessible = true }.set(Prefs, null)
        assertEquals(2, Prefs.seenCount())
        // Imported times follow history order: mimi-dangan, pushed first, is no later than
        // xingye-guilai.
        assertTrue(Prefs.seenAt("mimi-dangan") <= Prefs.seenAt("xingye-guilai"))
        Prefs.clearSeen()
        // The cache is dropped again so that the next count reloads the cleared state from
        // storage.
        Prefs::class.java.getDeclaredField("seenCache").apply { isAccessible = true }.set(Prefs, null)
        assertEquals(0, Prefs.seenCount())                         // history is not imported again
        (1..2001).forEach { Prefs.markSeen("s$it") }
        // The map keeps at most 2000 slugs, so the 2001st mark pushes out the oldest, s1.
        assertEquals(2000, Prefs.seenCount())
        assertFalse(Prefs.isSeen("s1"))
    }

    @Test
    fun countsProgressAndSizesReadShort() {
        // Counts under 1000 stay plain; 1500 becomes 1.5k and 12345 becomes 1.2w.
        assertEquals(listOf("999", "1.5k", "1.2w"), listOf(999L, 1_500L, 12_345L).map(Interact::count))
        // progressText shows a whole percent of pos over dur: 30/120 is 25%, 1/1000 still shows
        // 1%, 200/120 is held to 100%, and a zero duration drops the percent.
        fun w(pos: Long, dur: Long) = MyContentActivity.progressText(Prefs.Watch(card("mimi-dangan"), 2, 0, pos, dur))
        assertEquals("看到第 2 集 25%", w(30, 120))
        assertEquals("看到第 2 集 1%", w(1, 1_000))
        assertEquals("看到第 2 集 100%", w(200, 120))
        assertEquals("看到第 2 集", w(0, 0))
        assertNull(MyContentActivity.progressText(null))
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // human steps by 1024 per unit: KB shows whole units rounded down (1000 B is 0 KB, 1536 B
        // is 1 KB), MB shows one decimal and GB two.
        assertEquals(listOf("0 KB", "1 KB", "1.5 MB", "1.00 GB"), listOf(1_000L, 1_536L, 1_572_864L, 1L shl 30).map(s::human))
    }
}
