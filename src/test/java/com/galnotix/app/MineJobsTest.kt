/*
 * Covers the Mine tab, MyContentActivity, MessagesActivity and SettingsActivity. watched seeds
 * Prefs before a screen starts with two watch entries, one favorite and one like, so the counts
 * and rows come from local storage. mine opens MainActivity on the Mine tab. After each tap the
 * tests read Prefs, the next started intent, toasts and dialog texts. Links are compared with
 * stub.base, because the settings test shows that Prefs.apiBase holds the stub's address.
 */
package com.galnotix.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.galnotix.app.data.Prefs
import com.galnotix.app.ui.MainActivity
import com.galnotix.app.ui.MessagesActivity
import com.galnotix.app.ui.MyContentActivity
import com.galnotix.app.ui.SettingsActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MineJobsTest : AppTest() {
    private fun mine(): MainActivity = launch(MainActivity::class.java).also {
        it.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_mine
        idle()
    }

    private fun watched() {
        // xingye-guilai is pushed second; with one favorite and one like this gives the counts 2,
        // 1 and 1.
        Prefs.pushWatch(card("mimi-dangan"), 4)
        Prefs.pushWatch(card("xingye-guilai"), 2)
        Prefs.setMark("favorites", card("mimi-dangan"), true)
        Prefs.setMark("liked", card("chunfeng-shili"), true)
    }

    @Test
    fun mineShowsCountsHistoryDotAndMenu() {
        watched()
        val a = mine()
        // The wait covers both the message dot and the account entry, which appear once their
        // asynchronous loads finish.
        waitUntil { a.findViewById<View>(R.id.messageDot).isShown && texts(a).contains("邮箱注册") }
        // Each count is drawn as the number, a newline and the label, and each history row shows
        // its episode.
        assertTrue(texts(a).containsAll(listOf("2\n观看历史", "1\n我的收藏", "1\n我的点赞", "看到第 2 集", "看到第 4 集")))
        shot(a.window.decorView, "mine")
        val started = shadowOf(a)
        click(a, "1\n我的收藏")
        assertEquals("favorites", started.nextStartedActivity.getStringExtra("key"))
        click(a, "品牌官网")
        assertEquals(stub.base, started.nextStartedActivity.dataString)
        click(a, "分享青果给朋友")
        assertEquals(Intent.ACTION_CHOOSER, started.nextStartedActivity.action)
        click(a, "设置")
        assertEquals(SettingsActivity::class.java.name, started.nextStartedActivity.component!!.className)
        click(a, "检查更新")
        // The update check shows version 1.3.0 from the stub, and its download button opens
        // stub.base plus download.
        waitUntil { dialogTexts().contains("发现新版本 1.3.0") }
        clickInDialog("去下载")
        assertEquals(stub.base + "download", started.nextStartedActivity.dataString)
    }

    @Test
    fun myContentSwitchesTabsEditsAndDeletes() {
        watched()
        val a = launch(MyContentActivity::class.java, MyContentActivity.intent(app, "history"))
        // Two watch entries give a header count of 2.
        assertTrue(texts(a).contains("共 2 条观看历史"))
        click(a, "编辑"); click(a, "全选")
        assertTrue(texts(a).containsAll(listOf("取消全选", "删除（2）", "完成")))
        // Deleting the selection asks for confirmation, then removes both entries, and the toast
        // reports the count.
        click(a, "删除（2）"); clickInDialog("删除")
        assertTrue(Prefs.watchHistory().isEmpty())
        assertEquals("已删除 2 条", toast())
        // Tab 1 of the first TabLayout under the content root is the favorites tab.
        a.findViewById<View>(android.R.id.content).let { root -> all(root).filterIsInstance<TabLayout>().first().getTabAt(1)!!.select() }
        idle()
        assertTrue(texts(a).contains("共 1 条收藏记录"))
        click(a, "编辑"); click(a, "全选"); click(a, "删除（1）"); clickInDialog("删除")
        assertTrue(Prefs.favorites().isEmpty())
        assertTrue(Prefs.isFavorite("mimi-dangan"))     // hidden from the list, still a favourite
        assertTrue(texts(a).contains("还没有收藏\n看到喜欢的点 ☆ 收藏"))
    }

    @Test
    fun messagesListDetailAndTheReadMark() {
        val a = launch(MessagesActivity::class.java)
        // Just showing the list stores update-1-2 in Prefs as the read message.
        waitUntil { texts(a).contains("1.2 版本更新说明") }
        assertTrue(texts(a).containsAll(listOf("📢 公告", "新剧《天命娇女》每日更新", "2026-11-20")))
        assertEquals("update-1-2", Prefs.readMessage)
        click(a, "1.2 版本更新说明")
        // Tapping a message opens its body in a dialog.
        waitUntil { dialogTexts().contains("新增选集面板。\n记住默认倍速。") }
        val m = mine()
        // With the message read, the Mine tab's dot must stay hidden once loading settles.
        idle(1000)
        assertFalse(m.findViewById<View>(R.id.messageDot).isShown)
    }

    @Test
    fun settingsChangeWhatTheyShow() {
        watched(); Prefs.pushSearch("总裁")
        val a = launch(SettingsActivity::class.java)
        shot(a.window.decorView, "settings")
        // Picking the 🌙 avatar in the dialog stores avatar index 3.
        click(a, "头像"); (dialog() as AlertDialog).let { find(it.window!!.decorView, "🌙").performClick() }; idle()
        assertEquals(3, Prefs.avatar)
        click(a, "昵称"); all(dialog().window!!.decorView).filterIsInstance<EditText>().first().setText("小明"); clickInDialog("保存")
        assertEquals("小明", Prefs.nickname)
        // After one tap each, both auto-next and resume must read false.
        click(a, "自动连播"); click(a, "续播")
        assertFalse(Prefs.autoNext || Prefs.resumePlay)
        click(a, "提前缓存下一部")
        assertFalse(Prefs.preloadNext)
        // With preloading off, the Wi-Fi-only option is not shown.
        assertFalse(texts(a).contains("仅 Wi-Fi 提前缓存"))
        // Row 3 of the speed list stores 1.5f and shows as 1.5x.
        click(a, "默认倍速"); (dialog() as AlertDialog).listView.let { it.performItemClick(it.getChildAt(3), 3, 3) }; idle()
        assertEquals(1.5f, Prefs.defaultSpeed)
        assertTrue(texts(a).contains("1.5x"))
        click(a, "清理缓存"); clickInDialog("清理")
        waitUntil { toast() == "缓存已清理" }
        click(a, "清空观看历史"); clickInDialog("清空")
        click(a, "清空搜索记录"); clickInDialog("清空")
        click(a, "重置推荐记录"); clickInDialog("重置")
        // The three confirmed clear actions empty the watch history, the search history and the
        // seen map.
        assertTrue(Prefs.watchHistory().isEmpty() && Prefs.searchHistory().isEmpty() && Prefs.seenCount() == 0)
        click(a, "版本更新")
        waitUntil { dialogTexts().contains("发现新版本 1.3.0") }
        clickInDialog("以后再说")
        click(a, "网络诊断")
        waitUntil { dialogTexts().any { it.contains("✅ 接口：正常") && it.contains("✅ 视频：正常") } }
        dialog().dismiss()
        // The server row reads 已修改 while apiBase differs from the default, which it does here
        // because it points at the stub.
        assertTrue(texts(a).contains("已修改"))
        click(a, "服务器地址")
        // An address without an http or https scheme is refused with a toast, and apiBase stays as
        // it was.
        all(dialog().window!!.decorView).filterIsInstance<EditText>().first().setText("backend.example")
        clickInDialog("保存")
        assertEquals("地址需以 http:// 或 https:// 开头", toast())
        assertEquals(stub.base, Prefs.apiBase)
        // Restore default puts BuildConfig.DEFAULT_API_BASE back, and the row reads 默认.
        click(a, "服务器地址"); clickInDialog("恢复默认")
        assertEquals(BuildConfig.DEFAULT_API_BASE, Prefs.apiBase)
        assertTrue(texts(a).contains("默认"))
    }
}
