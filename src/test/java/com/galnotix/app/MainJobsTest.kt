/*
 * Checks the main screen's tabs, the video feed and the home page against the stub. main launches
 * MainActivity and waits until some text starting with 《 is shown, and pager finds the feed's
 * ViewPager2. The tests act on views directly through performClick and selectedItemId. They read
 * the results from Prefs, from Robolectric's queue of started intents, and from toasts and
 * dialogs. The file also defines card, which fetches one drama from the stub API and turns it into
 * a DramaCard that other tests use to seed Prefs.
 */
package com.galnotix.app

import android.content.Intent
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galnotix.app.data.DramaCard
import com.galnotix.app.data.Prefs
import com.galnotix.app.ui.DramaActivity
import com.galnotix.app.ui.ListActivity
import com.galnotix.app.ui.FeedFragment
import com.galnotix.app.ui.Interact
import com.galnotix.app.ui.MainActivity
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainJobsTest : AppTest() {
    private fun main(): MainActivity = launch(MainActivity::class.java).also { a ->
        waitUntil { texts(a).any { it.startsWith("《") } }
    }

    private fun pager(a: MainActivity) = all(a.window.decorView).filterIsInstance<ViewPager2>().first()

    @Test
    fun startShowsTheFeedAndTabsKeepTheirState() {
        val a = main()
        val nav = a.findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = R.id.nav_home
        // Home must load its module headers before its list can be scrolled.
        waitUntil { texts(a).any { it.startsWith("精选好剧") } }
        val home = a.supportFragmentManager.findFragmentByTag("home")
        val list = all(home!!.requireView()).filterIsInstance<RecyclerView>().first()
        list.scrollToPosition(4); idle()
        // Visiting every other tab and coming back must reuse the same home fragment instance and
        // keep its scroll position.
        for (id in listOf(R.id.nav_library, R.id.nav_search, R.id.nav_mine, R.id.nav_home)) { nav.selectedItemId = id; idle() }
        assertSame(home, a.supportFragmentManager.findFragmentByTag("home"))
        assertTrue((list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)
        nav.selectedItemId = R.id.nav_home   // reselect: back to the top
        // The scroll back to the top gets 2000 ms before position 0 is checked.
        idle(2000)
        assertEquals(0, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        shot(a.window.decorView, "home")
    }

    @Test
    fun feedPlaysPagesMarksAndRunsOutOfUnseenDramas() {
        val a = main()
        val pager = pager(a)
        val adapter = pager.adapter as FeedFragment.FeedAdapter
        // Playback has begun once any PlayerView's player reports isPlaying.
        waitUntil { all(pager).filterIsInstance<PlayerView>().any { it.player?.isPlaying == true } }
        val item = adapter.items[0]
        // ViewPager2's first child is its inner RecyclerView; the holder at position 0 there is
        // the page bound to items[0].
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        page.findViewById<TextView>(R.id.like).performClick()
        page.findViewById<TextView>(R.id.fav).performClick()
        // After the taps, the like label must equal Interact.count of item.likes, and the favorite
        // must be stored in Prefs.
        waitUntil { page.findViewById<TextView>(R.id.like).text == Interact.count(item.likes) && Prefs.isFavorite(item.slug) }
        assertTrue(Prefs.isLiked(item.slug))
        assertEquals("已加入「我的收藏」", toast())
        page.findViewById<TextView>(R.id.share).performClick()
        // Share starts a chooser intent, read from Robolectric's queue of started activities.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
        page.findViewById<TextView>(R.id.comment).performClick()
        // The comment sheet is a dialog whose title starts with 评论 and a space.
        waitUntil { dialogTexts().any { it.startsWith("评论 ") } }
        dialog().dismiss()
        // five seconds of playback mark the drama seen
        assertFalse(Prefs.isSeen(item.slug))
        // Idling 6000 ms covers the five seconds of playback with a margin.
        idle(6000)
        assertTrue(Prefs.isSeen(item.slug))
        shot(a.window.decorView, "feed")
        // paging: nearing the end of page 1 fetches page 2
        assertEquals(20, adapter.itemCount)
        // Page 1 holds 20 items; jumping to index 18 without animation is close enough to its end
        // to fetch page 2.
        pager.setCurrentItem(18, false)
        waitUntil { adapter.itemCount > 20 }
        // with every drama seen, a refresh shows the replay screen, and tapping it brings them back
        adapter.items.forEach { Prefs.markSeen(it.slug) }
        // Reselecting the feed tab is what starts the refresh.
        a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_feed
        waitUntil { texts(a).any { it.startsWith("新剧都看完啦") } }
        click(a, "新剧都看完啦")
        waitUntil { adapter.itemCount > 0 }
    }

    @Test
    fun homeShowsHeaderBannersPromosContinueAndModules() {
        // The watch entry for episode 3 must exist before launch so that the continue row has
        // something to show.
        Prefs.pushWatch(card("mimi-dangan"), 3)
        val a = main()
        a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_home
        waitUntil { texts(a).contains("星夜归来") }
        val started = shadowOf(a)
        // A tag on home starts a list keyed by its slug, and the 🏆 entry starts the hot rank.
        click(a, "悬疑")
        assertEquals("xuanyi", started.nextStartedActivity.getStringExtra("key"))
        click(a, "🏆")
        started.nextStartedActivity.let { assertEquals("Rank", it.getStringExtra("source")); assertEquals("hot", it.getStringExtra("key")) }
        // Closing the notice removes every line that starts with 📢.
        click(a, "✕")
        assertTrue(texts(a).none { it.startsWith("📢") })
        click(a, "❓ 帮助中心")
        // Help opens stub.base plus faq as a URI, so the link follows the configured server.
        assertEquals(stub.base + "faq", started.nextStartedActivity.dataString)
        (find(a.window.decorView, "星夜归来").parent.parent as android.view.View).performClick()
        // The banner card, which is the title's grandparent view, opens the drama by its slug.
        assertEquals("xingye-guilai", started.nextStartedActivity.getStringExtra("slug"))
        val home = a.supportFragmentManager.findFragmentByTag("home")!!.requireView()
        val list = all(home).filterIsInstance<RecyclerView>().first()
        // The continue row sits further down, so the list is scrolled to position 3 to bind it.
        list.scrollToPosition(3); idle()
        waitUntil { texts(a).any { it.startsWith("继续观看") } }
        // The row shows the episode that was pushed before launch.
        assertTrue(texts(a).contains("看到第 3 集"))
        val continueRow = find(a.window.decorView, "继续观看").parent as android.view.View
        // The row's more link opens the history list.
        continueRow.findViewById<TextView>(R.id.more).performClick()
        assertEquals("history", started.nextStartedActivity.getStringExtra("key"))
        list.scrollToPosition(4); idle()
        // A module header's parent holds its own more link, which starts ListActivity with the
        // module key.
        find(a.window.decorView, "精选好剧").let { (it.parent as android.view.View).findViewById<TextView>(R.id.more).performClick() }
        started.nextStartedActivity.let { assertEquals(ListActivity::class.java.name, it.component!!.className); assertEquals("jingxuan", it.getStringExtra("key")) }
    }
}

/** A drama's card as the stub serves it. */
fun AppTest.card(slug: String): DramaCard = com.galnotix.app.data.Api.service.let {
    // runBlocking holds the calling thread until the stub answers; data!! throws if the response
    // carries no drama.
    kotlinx.coroutines.runBlocking { it.drama(slug).data!!.toCard() }
}
