/*
 * Robolectric tests of the drama page: playback, episode choice, auto-next and moving on to
 * another drama, resuming, the action buttons with fullscreen orientation, and the comment sheet.
 * open() launches the page with an intent. It waits until the requested drama's detail is loaded
 * and its player is set to play, so each test starts from a playing page.
 */
package com.galnotix.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.widget.EditText
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.galnotix.app.data.Prefs
import com.galnotix.app.ui.DramaActivity
import com.galnotix.app.ui.DramaReleaseOrientationListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DramaJobsTest : AppTest() {
    private fun open(slug: String, episode: Int = 1, pos: Long = 0L): DramaActivity =
        launch(DramaActivity::class.java, DramaActivity.intent(app, slug, episode, pos)).also { a ->
            waitUntil { a.detail?.slug == slug && a.b.player.player?.playWhenReady == true }
        }

    private fun DramaActivity.player() = b.player.player!!

    @Test
    fun dramaPagePlaysChoosesEpisodesAndGoesOn() {
        val a = open("xingye-guilai")
        assertEquals(1, a.current)
        assertTrue(texts(a).containsAll(listOf("星夜归来", "选集 · 全 24 集")))
        waitUntil { a.player().isPlaying }
        shot(a.window.decorView, "drama")
        // Choosing episode 5 switches playback and also records it as the last episode seen.
        find(a.b.episodes, "5").performClick(); idle()
        assertEquals(5, a.current)
        assertEquals(5, Prefs.lastEpisode("xingye-guilai"))
        // the end of an episode plays the next
        waitUntil { a.current == 6 }
        // the end of the last released one goes on to another drama, and back returns to it
        val b = open("tianming-jiaonu", 12)
        // Opened at episode 12, the page ends up on another drama and keeps this one in
        // dramaHistory.
        waitUntil { b.detail?.slug != "tianming-jiaonu" && b.player().playWhenReady }
        assertEquals(listOf("tianming-jiaonu"), b.dramaHistory.toList())
        b.player().pause(); b.player().seekTo(1_000); idle()
        // Reads the saved position and duration of the drama that was left, from watch history.
        fun left() = Prefs.watchHistory().first { it.card.slug == "tianming-jiaonu" }.let { it.pos to it.dur }
        val before = left()
        // The first back returns to the previous drama instead of closing. A second back, with the
        // history empty, closes the page.
        b.onBackPressedDispatcher.onBackPressed()
        waitUntil { b.detail?.slug == "tianming-jiaonu" }
        assertEquals(before, left())              // the other drama's position stays with it
        assertTrue(b.dramaHistory.isEmpty())
        b.onBackPressedDispatcher.onBackPressed()
        assertTrue(b.isFinishing)
    }

    @Test
    fun dramaPageStartsWhereItWasLeft() {
        val fromFeed = open("mimi-dangan", 2, 1_500)
        assertEquals(2, fromFeed.current)
        // An explicit episode and position from the intent are honoured.
        assertTrue(fromFeed.player().currentPosition >= 1_500)
        fromFeed.finish()
        Prefs.autoNext = false
        val fromHistory = open("mimi-dangan")       // history says episode 2
        assertEquals(2, fromHistory.current)
        waitUntil { fromHistory.player().playbackState == Player.STATE_ENDED }
        assertEquals(2, fromHistory.current)          // no auto-next when switched off
    }

    @Test
    fun dramaPageActionsAndUrgeOnceADay() {
        val a = open("tianming-jiaonu")
        click(a, "催更")
        waitUntil { toast()?.startsWith("催更成功") == true }
        // After a successful urge the button shows that today's urge is done, and tapping it only
        // shows a toast.
        click(a, "今日已催")
        assertEquals("今天已经催过了，明天再来吧", toast())
        a.b.actLike.performClick(); a.b.actFav.performClick()
        waitUntil { Prefs.isLiked("tianming-jiaonu") && Prefs.isFavorite("tianming-jiaonu") }
        a.b.actShare.performClick()
        // Sharing goes through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
        assertTrue(Prefs.liked().any { it.slug == "tianming-jiaonu" })
        // fullscreen turns the page to landscape and back; holding the phone that way releases the lock
        val full = a.b.player.findViewById<android.view.View>(androidx.media3.ui.R.id.exo_fullscreen)
        full.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        // A tilt of 30 keeps the landscape lock, and 95 releases it to unspecified.
        DramaReleaseOrientationListener(a, landscape = true).apply { onOrientationChanged(30); assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation); onOrientationChanged(95) }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        // Leaving fullscreen locks back to portrait, since the 360dp test screen counts as a
        // phone.
        full.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
    }

    @Test
    fun commentsLoadPagesPostAndHold() {
        val a = open("xingye-guilai")
        a.b.actComment.performClick()
        val sheet = dialog().window!!.decorView
        // The header counts 6 comments. Scrolling toward the end loads the rest until the adapter
        // holds all 6.
        waitUntil { texts(sheet).contains("评论 6") }
        val list = all(sheet).filterIsInstance<RecyclerView>().first()
        list.scrollToPosition(4)
        waitUntil { list.adapter!!.itemCount == 6 }
        val input = all(sheet).filterIsInstance<EditText>().first()
        find(sheet, "发送").performClick()
        // Empty text is refused with a toast.
        assertEquals("请输入评论内容", toast())
        input.setText("第一集就上头了"); find(sheet, "发送").performClick()
        waitUntil { toast() == "评论成功" }
        assertEquals(7, list.adapter!!.itemCount)
        // After the first post, a nickname is saved.
        assertTrue(Prefs.nickname.isNotBlank())
        input.setText("更多好剧看 http://spam.example"); find(sheet, "发送").performClick()
        waitUntil { toast() == "已提交，审核通过后展示" }
        // Text with a link is held for moderation, so the list does not grow.
        assertEquals(7, list.adapter!!.itemCount)
        shot(sheet, "comments")
    }
}
