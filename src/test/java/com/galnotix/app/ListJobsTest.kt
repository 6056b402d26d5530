/*
 * Drives the library, search and list screens end to end against the stub server, using AppTest
 * helpers such as launch, idle, waitUntil, click, texts and all. tab opens MainActivity on one
 * bottom-navigation tab. grid finds the shown RecyclerView that a DramaAdapter backs under a root.
 * items reads that adapter's loaded list, so every check is made on what the adapter holds rather
 * than on the rows drawn. Each step waits with waitUntil for the asynchronous loads before it
 * asserts.
 */
package com.galnotix.app

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnotix.app.data.Prefs
import com.galnotix.app.ui.DramaAdapter
import com.galnotix.app.ui.ListActivity
import com.galnotix.app.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ListJobsTest : AppTest() {
    private fun tab(id: Int): MainActivity = launch(MainActivity::class.java).also {
        it.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = id
        idle()
    }

    /**
     * first throws if no shown DramaAdapter grid exists; the isShown check skips a hidden grid,
     * such as the search results before any search.
     */
    private fun grid(root: View) = all(root).filterIsInstance<RecyclerView>().first { it.isShown && it.adapter is DramaAdapter }
    private fun items(root: View) = (grid(root).adapter as DramaAdapter).items

    @Test
    fun libraryFiltersSortsPagesAndRefreshes() {
        val a = tab(R.id.nav_library)
        val root = a.supportFragmentManager.findFragmentByTag("library")!!.requireView()
        // The first page holds 24 items, and the tag label appears once the filter chips have
        // loaded.
        waitUntil { items(root).size == 24 && texts(root).contains("悬疑") }
        // Scrolling to the last loaded row, index 23, is what asks for the next page; here that
        // page brings the total to 26.
        grid(root).scrollToPosition(23)
        waitUntil { items(root).size == 26 }
        click(a, "当前热播")
        waitUntil { items(root).size == 24 }
        // Switching the sort chip resets paging to a first page of 24, which must be ordered by
        // views, highest first.
        val views = items(root).map { it.views }
        assertEquals(views.sortedDescending(), views)
        click(a, "已完结")
        // The status chip limits the list to dramas whose status is completed.
        waitUntil { items(root).isNotEmpty() && items(root).all { it.status == "completed" } }
        click(a, "悬疑")
        // Filters combine: after the tag chip, every item must carry the xuanyi tag and still be
        // completed.
        waitUntil { items(root).isNotEmpty() && items(root).all { d -> d.tags!!.any { it.slug == "xuanyi" } && d.status == "completed" } }
        // Resetting both status and tag brings back the unfiltered first page, so paging must
        // again grow the list from 24 to 26.
        click(a, "全部状态"); click(a, "全部")
        waitUntil { items(root).size == 24 }
        grid(root).scrollToPosition(23)
        waitUntil { items(root).size == 26 }
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a swipe would; a refresh must drop back to one page of 24 and clear
        // the spinner.
        val refresh = all(root).filterIsInstance<SwipeRefreshLayout>().first()
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { items(root).size == 24 && !refresh.isRefreshing }
    }

    @Test
    fun searchShowsBoardsWordsHistoryAndPagedResults() {
        val a = tab(R.id.nav_search)
        // Before any search, the discover view must show a hot word from the board together with a
        // count.
        waitUntil { texts(a).contains("总裁") && texts(a).contains("1") }
        assertFalse(texts(a).contains("外星人"))          // a hot word with no match is left out
        click(a, "新剧榜")
        waitUntil { texts(a).contains("NEW") }
        val input = a.findViewById<EditText>(R.id.input)
        click(a, "搜索")                                   // an empty keyword is ignored
        assertFalse(a.findViewById<View>(R.id.resultsBox).isShown)
        input.setText("之约"); click(a, "搜索")
        val root = a.findViewById<View>(R.id.resultsBox)
        // The result grid needs at least 12 items before row 11 can be scrolled to; scrolling
        // there loads the next page, which brings the total to 20.
        waitUntil { root.isShown && items(root).size >= 12 }
        grid(root).scrollToPosition(11)
        waitUntil { items(root).size == 20 }
        input.setText("外星人"); click(a, "搜索")
        // A keyword with no match shows an empty-result line that quotes the keyword.
        waitUntil { texts(a).any { it.startsWith("没有找到与“外星人”") } }
        // Back from the results returns to the discover view, and the history lists both keywords,
        // newest first.
        a.onBackPressedDispatcher.onBackPressed(); idle()
        assertTrue(a.findViewById<View>(R.id.discover).isShown)
        assertEquals(listOf("外星人", "之约"), Prefs.searchHistory())
        assertTrue(texts(a).containsAll(listOf("外星人", "之约")))
        // Clearing empties the stored history and shows the empty-history text.
        click(a, "清除")
        assertTrue(Prefs.searchHistory().isEmpty())
        assertTrue(texts(a).contains("暂无搜索记录"))
    }

    @Test
    fun listsShowModulesTagsRanksAndLocalMarks() {
        // list starts a ListActivity from one of its intent factories and returns the activity
        // with the cards its adapter loaded, after waiting until at least one card arrives.
        fun list(intent: android.content.Intent): Pair<ListActivity, List<com.galnotix.app.data.DramaCard>> {
            val a = launch(ListActivity::class.java, intent)
            waitUntil { items(a.window.decorView).isNotEmpty() }
            return a to items(a.window.decorView)
        }
        // The jingxuan module holds exactly six dramas in the stub.
        assertEquals(6, list(ListActivity.module(app, "jingxuan", "精选好剧")).second.size)
        assertTrue(list(ListActivity.tag(app, "xuanyi", "悬疑")).second.all { d -> d.tags!!.any { it.slug == "xuanyi" } })
        // Each rank key brings its own order and header: hot sorts by views, wish shows the top
        // drama's favorite count, and urge lists only ongoing dramas with the top urge count.
        val (hot, byViews) = list(ListActivity.rank(app, "hot", "排行榜"))
        assertEquals(byViews.map { it.views }.sortedDescending(), byViews.map { it.views })
        assertTrue(texts(hot).containsAll(listOf("TOP 1", "按播放量排名，每次刷新实时更新")))
        val (wish, byFavs) = list(ListActivity.rank(app, "wish", "心愿榜"))
        assertTrue(texts(wish).contains("☆ ${byFavs[0].favorites} 人收藏"))
        val (urge, urged) = list(ListActivity.rank(app, "urge", "催更"))
        assertTrue(urged.all { it.status == "ongoing" } && texts(urge).contains("⏰ ${urged[0].urges} 人催更"))
        assertTrue(texts(list(ListActivity.rank(app, "new", "新剧")).first).contains("最近上架的新剧"))
        // A local list reads Prefs, not the server, so the one favorite set here becomes its only
        // entry.
        Prefs.setMark("favorites", card("mimi-dangan"), true)
        val (fav, favs) = list(ListActivity.local(app, "favorites", "我的收藏"))
        assertEquals(listOf("mimi-dangan"), favs.map { it.slug })
        // The back button finishes the activity.
        fav.findViewById<View>(R.id.back).performClick()
        assertTrue(fav.isFinishing)
    }
}
