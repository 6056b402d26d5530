/*
 * Runs one drama's playback screen. A loaded DramaDetail goes through render, which fills the
 * header, episode grid and related row, then calls play for the current episode. Two Video.Slot
 * players are kept: the front one plays, while the spare preloads the next playable episode and is
 * swapped to the front when play asks for that same URL. Player callbacks feed a WatchSession and
 * a Stats tracker only for the front slot. A once-a-second tick, posted only between onResume and
 * onPause, saves the resume position, settles watch time and starts preloads. Moving to another
 * drama pushes the old slug onto dramaHistory and increments switchId before the new detail is
 * fetched.
 */
package com.galnotix.app.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotix.app.R
import com.galnotix.app.account.Moment
import com.galnotix.app.data.Api
import com.galnotix.app.data.DramaDetail
import com.galnotix.app.data.Prefs
import com.galnotix.app.data.Video
import com.galnotix.app.data.WatchSession
import com.galnotix.app.data.pickEpisode
import com.galnotix.app.data.playableEpisodes
import com.galnotix.app.databinding.ActivityDramaBinding
import com.galnotix.app.stats.Stats
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.launch

/**
 * 剧详情页：播放器 + 简介 + 互动 + 选集 + 相关推荐。
 * 一集播完按设置自动连播，最后一集播完续到下一部；返回键先回到连播前看的那部。
 */
class DramaActivity : AppCompatActivity() {
    lateinit var b: ActivityDramaBinding
    var detail: DramaDetail? = null
    /** 当前集号与起播位置（毫秒）。 */
    var current = 1
    /**
     * Taken from the intent; 0 means play falls back to the saved resume position.
     */
    var startPos = 0L
    /** 预载下一集的备用播放器。 */
    var spare: Video.Slot? = null
    /**
     * Set while the episode sheet is showing and cleared by its dismiss listener.
     */
    var epSheet: BottomSheetDialog? = null
    /** 每次换剧加一，过时的换剧结果据此丢弃。 */
    var switchId = 0
    /** 预取好的下一部。 */
    var nextDetail: DramaDetail? = null
    /** 连播前看过的剧（返回时依次回去），以及连播时不再选的剧。 */
    val dramaHistory = ArrayDeque<String>()
    /**
     * Filled by nextDrama; pickNext skips every slug in here.
     */
    val seenDramas = mutableSetOf<String>()

    /**
     * The front slot. Each listener built in newSlot compares its own slot against this field, so
     * only front-slot events are counted.
     */
    private var slot: Video.Slot? = null
    /** 播放器里放的那部剧和集号，续播位置只记给它。 */
    private var playing: Pair<String, Int>? = null
    /**
     * Replaced on each fullscreen toggle and disabled in onDestroy.
     */
    private var orientation: DramaReleaseOrientationListener? = null
    private val watch = WatchSession()
    private val player get() = slot?.player
    /**
     * pos and dur read whichever slot is at the front when called, so after a swap in play they
     * follow the new player.
     */
    private val stat = Stats.tracker(pos = { player?.currentPosition ?: 0 }, dur = { player?.duration ?: 0 })
    /**
     * A tapped cell passes position 0, so play resumes from that episode's saved position.
     */
    private val episodes = EpisodeAdapter { play(it.number, 0L) }
    /**
     * Opens a separate DramaActivity instead of switching in place, so no dramaHistory entry is
     * made.
     */
    private val related = DramaAdapter(fixedWidthDp = 110) { startActivity(intent(this, it.slug)) }
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms on the main looper until onPause removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            player?.let { p ->
                if (p.isPlaying) watch.begin()
                // The position is saved each second while a watch session is active, before that
                // session is settled.
                if (watch.active != null) { savePosition(); watch.settle() }
            }
            stat.tick()
            preloadNext()
            ticker.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityDramaBinding.inflate(layoutInflater)
        setContentView(b.root)
        edgeToEdge(); b.root.fitSystemBars()
        // A missing extra gives an empty slug, which is passed to loadDrama unchanged.
        val slug = intent.getStringExtra("slug").orEmpty()
        startPos = intent.getLongExtra("pos", 0L)
        // 没指定集和位置（列表、历史点进来）时接着上次看的那集。
        current = intent.getIntExtra("episode", 1).let { if (it == 1 && startPos == 0L) Prefs.lastEpisode(slug) ?: 1 else it }
        // Both players exist from the start; the spare exists only to take preloads.
        slot = newSlot(); spare = newSlot()
        b.player.player = player
        // The old orientation listener is disabled before a new one is created, so only one
        // listener is active at a time.
        b.player.setFullscreenButtonClickListener { full ->
            requestedOrientation = if (full) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            orientation?.disable()
            orientation = DramaReleaseOrientationListener(this, full).also { it.enable() }
        }
        b.episodes.layoutManager = GridLayoutManager(this, 6)
        b.episodes.adapter = episodes
        b.related.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        b.related.adapter = related
        b.back.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Pops the most recent drama from before auto-advance. With an empty history the
                // screen finishes.
                val prev = dramaHistory.removeLastOrNull() ?: return finish()
                switchTo(prev, back = true)
            }
        })
        bindClicks()
        b.coverText.text = "加载中…"
        // loadDrama receives the slug; render and play run only after it supplies a detail.
        lifecycleScope.launch { loadDrama(slug) }
    }

    private fun newSlot() = Video.Slot(this).apply {
        player.addListener(object : Player.Listener {
            // Evaluated on every callback rather than once, so when play swaps slots, the listener
            // of the slot now at the front starts reporting and the other one stops.
            val mine get() = this@apply == slot
            override fun onPlaybackStateChanged(state: Int) {
                if (!mine) return
                // Buffering counts as a stall only while playWhenReady is true, so buffering while
                // paused is not reported.
                stat.buffering(state == Player.STATE_BUFFERING && player.playWhenReady)
                if (state == Player.STATE_ENDED) ended()
            }
            override fun onRenderedFirstFrame() {
                // Set even for the spare, so play can keep the cover hidden when it promotes an
                // already-rendered preload.
                firstFrame = true
                if (mine) { showCover(false); stat.firstFrame() }
            }
            override fun onPlayWhenReadyChanged(ready: Boolean, reason: Int) {
                if (mine) { if (ready) stat.request() else stat.pause() }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (mine) stat.setPlaying(isPlaying)
            }
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (!mine) return
                // Only user seeks reach watch.seeked. Every discontinuity still reaches stat.jump,
                // which records only the seek ones.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) watch.seeked()
                stat.jump(old.positionMs, new.positionMs, reason == Player.DISCONTINUITY_REASON_SEEK)
            }
            override fun onPlayerError(error: PlaybackException) {
                // If retry reports the error as handled, nothing is recorded. Otherwise the error
                // code is logged and the cover shows a message.
                if (!mine || retry { !isFinishing }) return
                stat.error(error.errorCodeName)
                showCover(true); b.coverText.text = "这一集暂时播放不了，换一集试试"
            }
        })
    }

    /** 标题、简介、标签、选集、相关推荐，然后播第 current 集。 */
    fun render(d: DramaDetail) {
        detail = d
        b.title.text = d.fullTitle ?: d.title
        bindMeta(d, d.views)
        // A blank synopsis falls back to hook, then to an empty string.
        b.synopsis.text = d.synopsis?.takeIf { it.isNotBlank() } ?: d.hook.orEmpty()
        b.tags.removeAllViews()
        d.tags.orEmpty().forEach { t -> b.tags.addChip(t.name) { startActivity(ListActivity.tag(this, t.slug, t.name)) } }
        val total = total(d)
        // For example, an ongoing drama with 12 playable episodes reads "更新至 12 集". A total of 45
        // exceeds PAGE, so " 全部 ›" is appended and tapping opens the paged sheet.
        b.epCount.text = (if (d.status == "ongoing") "选集 · 更新至 ${playableEpisodes(d.episodes).size} 集" else "选集 · 全 $total 集") +
            if (total > PAGE) "  全部 ›" else ""
        b.epCount.setOnClickListener { if (total > PAGE) showSheet(d) }
        // The inline grid shows at most PAGE cells, from 1 to min(total, 30), with the playable
        // ones marked.
        episodes.set(minOf(total, PAGE), playableEpisodes(d.episodes))
        related.submit(d.related.orEmpty())
        b.relatedTitle.visibility = if (d.related.isNullOrEmpty()) View.GONE else View.VISIBLE
        poster(b.cover, d.coverUrl, d.colors)
        bindActions()
        play(current, startPos)
    }

    fun bindMeta(d: DramaDetail, views: Long) {
        // Null labels are dropped, and a view count of 0 omits the play count entirely.
        b.meta.text = listOfNotNull(d.statusLabel, d.progress, if (views > 0) "▶ ${Interact.count(views)} 次播放" else null)
            .joinToString(" · ")
    }

    /** 点赞、收藏、催更的计数和着色。 */
    fun bindActions() {
        val d = detail ?: return
        b.actLike.text = if (d.likes > 0) Interact.count(d.likes) else "点赞"
        b.actFav.text = if (d.favorites > 0) Interact.count(d.favorites) else "收藏"
        // Having urged today takes precedence over showing the urge count.
        b.actUrge.text = if (Prefs.urgedToday(d.slug)) "今日已催" else if (d.urges > 0) "催更 ${Interact.count(d.urges)}" else "催更"
        b.actUrge.visibility = if (d.status == "completed") View.GONE else View.VISIBLE
        val plain = getColor(R.color.muted)
        TextViewCompat.setCompoundDrawableTintList(b.actLike, ColorStateList.valueOf(if (Prefs.isLiked(d.slug)) getColor(R.color.brand1) else plain))
        TextViewCompat.setCompoundDrawableTintList(b.actFav, ColorStateList.valueOf(if (Prefs.isFavorite(d.slug)) 0xFFFFC53D.toInt() else plain))
        TextViewCompat.setCompoundDrawableTintList(b.actUrge, ColorStateList.valueOf(if (Prefs.urgedToday(d.slug)) getColor(R.color.brand2) else plain))
    }

    private fun bindClicks() {
        b.actLike.setOnClickListener {
            val d = detail ?: return@setOnClickListener
            // The callback stores the new count on the detail, then re-colors every action through
            // bindActions.
            Interact.toggle(this, lifecycleScope, "like", d.toCard(), d.likes) { _, n -> d.likes = n; bindActions() }
        }
        b.actFav.setOnClickListener {
            val d = detail ?: return@setOnClickListener
            Interact.toggle(this, lifecycleScope, "favorite", d.toCard(), d.favorites) { _, n -> d.favorites = n; bindActions() }
        }
        b.actUrge.setOnClickListener {
            val d = detail ?: return@setOnClickListener
            if (Prefs.urgedToday(d.slug)) toast("今天已经催过了，明天再来吧")
            else lifecycleScope.launch { urgeDrama(d) }
        }
        b.actComment.setOnClickListener { detail?.let { Interact.comments(this, lifecycleScope, it.slug, current) } }
        b.actShare.setOnClickListener { detail?.let { Interact.share(this, it.toCard()) } }
    }

    fun playable(d: DramaDetail): Boolean = playableEpisodes(d.episodes).isNotEmpty()

    /**
     * For example, with totalEpisodes 20 and the highest listed episode 24, total is 24.
     */
    private fun total(d: DramaDetail) = maxOf(d.totalEpisodes, d.episodes.orEmpty().maxOfOrNull { it.number } ?: 0)

    /** 播第 n 集（不可播则顺延），从 pos 起；pos 为 0 时按续播位置。 */
    private fun play(n: Int, pos: Long) {
        val d = detail ?: return
        val ep = pickEpisode(d.episodes, n)
        val url = Api.absolute(ep?.videoUrl)
        // When nothing is playable, only the cover and its text change; current, playing and the
        // trackers are left as they were.
        if (ep == null || url == null) { showCover(true); b.coverText.text = "暂时没有可播放的剧集"; return }
        // Runs before current and playing change, so the position and closing events are credited
        // to the episode that was playing.
        savePosition(); stat.close()
        current = ep.number
        playing = d.slug to current
        episodes.select(current)
        val start = if (pos > 0) pos else Prefs.resumePosition(d.slug, current)
        Prefs.pushWatch(d.toCard(), current)
        watch.open(d.slug, current)
        // The spare is reused only when it holds this exact URL and has not failed.
        val ready = spare?.takeIf { it.url == url && !it.failed() }
        if (ready != null) {
            // The old front slot becomes the spare and is cleared below, ready for the next
            // preload.
            spare = slot; slot = ready
            ready.promote()
            // The spare was preloaded without a start position, so a resume point has to be
            // applied by seeking.
            if (start > 0) ready.player.seekTo(start)
        } else {
            slot?.load(url, start)
        }
        spare?.clear()
        b.player.player = player
        showCover(slot?.firstFrame != true)
        b.coverText.text = ""
        player?.setPlaybackSpeed(Prefs.defaultSpeed)
        stat.open(d.id, current, explore = false)
        stat.request()
        // A promoted slot may have rendered its frame before this play was opened, so startup is
        // reported here in that case.
        if (ready != null && ready.firstFrame) stat.firstFrame()
        player?.playWhenReady = true
        if (current >= 3) AccountNudge.fire(this, Moment.EPISODE_3)
        // Having no later playable episode means this one is the last, so the next drama's detail
        // is fetched ahead of time.
        if (nextEpisode(d) == null) prefetchNext(d)
    }

    private fun showCover(on: Boolean) {
        b.cover.visibility = if (on) View.VISIBLE else View.GONE
    }

    /** 播完：自动连播开着就播下一集，最后一集后换下一部。 */
    private fun ended() {
        savePosition(); stat.close()
        // With auto-next off, playback stops after the position is saved and tracking is closed.
        if (!Prefs.autoNext) return
        val d = detail ?: return
        val next = nextEpisode(d)
        if (next != null) play(next.number, 0L) else nextDrama()
    }

    /**
     * For example, with playable episodes 1, 2 and 5 and current 2, the next episode is 5.
     */
    private fun nextEpisode(d: DramaDetail) = playableEpisodes(d.episodes).firstOrNull { it.number > current }

    /** 当前稳定后，备用播放器预载下一集。 */
    private fun preloadNext() {
        val d = detail ?: return
        val cur = slot ?: return
        val sp = spare ?: return
        if (sp.forbidden()) sp.clear()
        // Preloads only into an empty spare, after the front slot has settled and Video allows
        // preloading. Each tick checks again.
        if (sp.url != null || !cur.settled() || !Video.preloadAllowed()) return
        val next = nextEpisode(d) ?: return
        Api.absolute(next.videoUrl)?.let { sp.load(it, preload = true) }
    }

    /** 最后一集在播时预取下一部的详情。 */
    private fun prefetchNext(d: DramaDetail) {
        val slug = pickNext(d) ?: return
        if (nextDetail?.slug == slug) return
        lifecycleScope.launch {
            // A failed request yields null, and prefetchNext is tried again on a later call.
            val got = runCatching { Api.service.preloadDrama(slug).data }.getOrNull()
            // The identity check drops the result if another detail has been rendered since the
            // request started.
            if (detail === d) nextDetail = got
        }
    }

    /**
     * Prefers the prefetched drama unless it has been seen or is the current one. Otherwise it
     * takes the first related drama that is not the current one, not seen and not in history.
     */
    private fun pickNext(d: DramaDetail): String? =
        nextDetail?.slug?.takeIf { it !in seenDramas && it != d.slug }
            ?: d.related.orEmpty().firstOrNull { it.slug != d.slug && it.slug !in seenDramas && it.slug !in dramaHistory }?.slug

    /** 续到下一部：当前这部记入返回栈。 */
    fun nextDrama() {
        val d = detail ?: return
        // Marked seen before picking, so later advances in the chain never pick it again.
        seenDramas.add(d.slug)
        val slug = pickNext(d) ?: run { toast("已经看完啦，没有更多推荐了"); return }
        // Pushed only once a target exists, so back returns only to dramas that were actually
        // left.
        dramaHistory.addLast(d.slug)
        switchTo(slug, back = false)
    }

    private fun switchTo(slug: String, back: Boolean) {
        // switchDramaResult receives this id, so it can tell whether a newer switch has started.
        val id = ++switchId
        // Saves the position and closes tracking before the detail changes, so both apply to the
        // drama being left.
        savePosition(); stat.close(); slot?.player?.pause()
        b.coverText.text = "加载中…"
        lifecycleScope.launch { switchDramaResult(this, id, slug, back) }
    }

    fun endSwitch() {
        b.coverText.text = ""
    }

    /** 整个范围分页的选集面板。 */
    private fun showSheet(d: DramaDetail) {
        val dlg = BottomSheetDialog(this)
        val total = total(d)
        val playable = playableEpisodes(d.episodes)
        val grid = EpisodeAdapter { dlg.dismiss(); play(it.number, 0L) }
        fun range(from: Int) {
            // For example, from 31 with total 45 gives 31..45, and the grid shows only playable
            // episodes in that range.
            val to = minOf(from + PAGE - 1, total)
            grid.setRange(from, to, playable.filter { it.number in from..to })
            grid.select(current)
        }
        val pages = ChipGroup(this).apply { isSingleLine = true }
        // Start of the page containing current. For example, current 37 gives (36 / 30) * 30 + 1 =
        // 31.
        val first = (current - 1) / PAGE * PAGE + 1
        // One chip per page of 30. Only the page holding current starts checked.
        for (from in 1..total step PAGE) pages.addChip("$from-${minOf(from + PAGE - 1, total)}", clickable = true, checked = from == first) { range(from) }
        range(first)
        dlg.setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16.dp(context), 12.dp(context), 16.dp(context), 16.dp(context))
            addView(HorizontalScrollView(context).apply { addView(pages) })
            addView(RecyclerView(context).apply { layoutManager = GridLayoutManager(context, 6); adapter = grid },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        dlg.setOnDismissListener { epSheet = null }
        epSheet = dlg
        dlg.show()
    }

    private fun savePosition() {
        val p = player ?: return
        // Saved only for the pair recorded by play, which is the episode actually in the player.
        val (slug, ep) = playing ?: return
        // Position 0 is not stored. Duration is clamped because media3 reports C.TIME_UNSET, a
        // negative value, before the duration is known.
        if (p.currentPosition > 0) Prefs.savePosition(slug, ep, p.currentPosition, p.duration.coerceAtLeast(0))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // In landscape the details scroll is hidden and the player fills the height; in portrait
        // the player box returns to 260 dp.
        val land = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        b.scroll.visibility = if (land) View.GONE else View.VISIBLE
        b.playerBox.layoutParams = b.playerBox.layoutParams.apply {
            height = if (land) ViewGroup.LayoutParams.MATCH_PARENT else 260.dp(this@DramaActivity)
        }
    }

    override fun onResume() {
        super.onResume()
        slot?.resume()
        // Removing before posting keeps a single tick loop when onResume runs again.
        ticker.removeCallbacks(tick); ticker.post(tick)
    }

    override fun onPause() {
        super.onPause()
        // Pauses first, so the saved position and the settled watch time match where playback
        // stopped.
        player?.pause(); savePosition(); stat.leave()
        ticker.removeCallbacks(tick)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes both trackers, then releases both players, the spare included.
        orientation?.disable(); stat.close(); watch.close()
        slot?.player?.release(); spare?.player?.release()
    }

    companion object {
        /** 选集网格一页的集数。 */
        const val PAGE = 30

        /**
         * With the defaults (episode 1, pos 0), onCreate resumes from the last episode saved for
         * that slug.
         */
        fun intent(ctx: Context, slug: String, episode: Int = 1, pos: Long = 0L) =
            Intent(ctx, DramaActivity::class.java).putExtra("slug", slug).putExtra("episode", episode).putExtra("pos", pos)
    }
}
