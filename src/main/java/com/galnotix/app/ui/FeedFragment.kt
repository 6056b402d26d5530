/*
 * A vertical-swipe recommendation feed that plays short dramas in a ViewPager2 with only two
 * players: `slot` plays the current page and `spare` preloads the next one, and their PlayerView
 * targets are moved between pages as the two swap roles. Pages arrive through `load`/`loadMore`
 * via `collectFeed`. They are deduplicated against the `shown` slugs, and seen titles are filtered
 * out unless `replay` is set. A 300 ms `tick` on the main looper updates progress, counts
 * five-second views, feeds `Stats`, drops a forbidden spare, starts preloading and retries failed
 * loads. Lifecycle and show/hide changes route into `resume`/`pause`, which start and stop the
 * tick and the network listener.
 */
package com.galnotix.app.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.galnotix.app.R
import com.galnotix.app.data.Api
import com.galnotix.app.data.FeedItem
import com.galnotix.app.data.Net
import com.galnotix.app.data.PlayClock
import com.galnotix.app.data.Prefs
import com.galnotix.app.data.Video
import com.galnotix.app.data.collectFeed
import com.galnotix.app.data.retryDelayMs
import com.galnotix.app.databinding.ItemFeedBinding
import com.galnotix.app.stats.Stats
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 首页推荐流：竖滑播放。
 * 当前页 + 相邻预播放页只保留两个播放器，PlayerView 随状态迁移，避免 ViewPager2 预建整串播放视图。
 */
class FeedFragment : Fragment(), Reselectable {

    /**
     * Created with the fragment rather than the view, so its item list survives view recreation;
     * `load` and `allSeen` replace or append its contents.
     */
    private val adapter = FeedAdapter()
    private var pager: ViewPager2? = null
    private var empty: TextView? = null
    /**
     * `page` is the last page loaded successfully and stays 0 until the first success; `loadMore`
     * only proceeds while `page` is in 1 until `lastPage`, so with page 3 and lastPage 3 paging
     * stops.
     */
    private var page = 0
    private var lastPage = 1
    private var job: Job? = null
    /**
     * Adapter position that `slot` plays on, or -1 when nothing has been played since the last
     * reset.
     */
    private var current = -1
    /**
     * `playAt` swaps `slot` and `spare`, so each `Video.Slot` alternates between playing and
     * preloading.
     */
    private var slot: Video.Slot? = null
    private var spare: Video.Slot? = null
    /**
     * Page the spare is preloading or attached to; -1 means the spare is not tied to any page.
     */
    private var sparePos = -1
    private var seed = (1..9_000).random()  // 推荐的随机种子，传给后端；每次创建或重选都会变
    private val shown = mutableSetOf<String>()  // 本轮已收下的 slug，翻页去重用
    private var replay = false  // true = 允许已看过的剧出现；false = 只看未看过的
    private var fails = 0       // 连续失败次数，决定自动重试的延迟
    private var retryAt = 0L    // elapsedRealtime 时刻：到点后 tick 才自动重试 loadMore
    private val clock = PlayClock { SystemClock.elapsedRealtime() }
    /**
     * The lambdas read `player` at call time, so stats always follow whichever slot is current and
     * fall back to 0 when there is none.
     */
    private val stat = Stats.tracker(
        pos = { player?.currentPosition ?: 0 },
        dur = { player?.duration ?: 0 },
    )
    /**
     * Kept as a single lambda instance so that `Net.listen` and `Net.unlisten` receive the same
     * object.
     */
    private val onNet = { dropForbidden() }
    private val ticker = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        // Runs only between `resume` and `pause`/`onDestroyView`, which post it and remove it.
        override fun run() {
            player?.let { p ->
                holderAt(current)?.let { h ->
                    if (p.duration > 0) h.b.progress.progress = (p.currentPosition * 1000 / p.duration).toInt()
                }
            }
            countSeen()
            stat.tick()
            dropForbidden()
            preloadNext()
            // 加载失败后停在末尾附近时，到点自动重试
            if (fails > 0 && current >= adapter.itemCount - 3 && SystemClock.elapsedRealtime() >= retryAt) loadMore()
            // Reschedules itself every 300 ms.
            ticker.postDelayed(this, 300)
        }
    }
    private val player get() = slot?.player
    /**
     * Looks only at holders currently bound in ViewPager2's inner RecyclerView, its child 0. Pages
     * that are not bound return null, and callers then skip their view work.
     */
    private fun holderAt(pos: Int): FeedAdapter.VH? =
        if (pos < 0) null else (pager?.getChildAt(0) as? RecyclerView)?.findViewHolderForAdapterPosition(pos) as? FeedAdapter.VH

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = FrameLayout(ctx).apply { setBackgroundColor(Color.BLACK) }

        val pager = ViewPager2(ctx).apply {
            orientation = ViewPager2.ORIENTATION_VERTICAL
            // Keeping one neighbour bound on each side lets `holderAt(current + 1)` exist for
            // preloading and `current - 1` exist when the user swipes back.
            offscreenPageLimit = 1
            adapter = this@FeedFragment.adapter
        }
        root.addView(pager, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        root.addView(TextView(ctx).apply {
            text = "推荐"; textSize = 17f; setTextColor(Color.WHITE); paint.isFakeBoldText = true
            setShadowLayer(4f, 0f, 1f, 0x99000000.toInt())
            setPadding(0, dp(12, ctx), 0, dp(12, ctx))
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))

        // 右上角搜索入口，和标题同一水平线
        root.addView(ImageView(ctx).apply {
            setImageResource(R.drawable.ic_search)
            contentDescription = "搜索"
            setPadding(dp(12, ctx), dp(12, ctx), dp(12, ctx), dp(12, ctx))
            setOnClickListener { (activity as? MainActivity)?.goSearch() }
        }, FrameLayout.LayoutParams(dp(48, ctx), dp(48, ctx), Gravity.TOP or Gravity.END).apply { marginEnd = dp(6, ctx) })

        val empty = TextView(ctx).apply {
            gravity = Gravity.CENTER; setTextColor(ctx.getColor(R.color.muted)); text = "加载中…"
            // A tap retries only while the list is empty; it reuses the current seed and `replay`,
            // so after `allSeen` it loads seen titles as well.
            setOnClickListener { if (adapter.itemCount == 0) load(1) }
        }
        root.addView(empty, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        this.pager = pager
        this.empty = empty
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both slots need a context, so they are built with the view. Their listeners decide by
        // identity at each event which role the slot currently has.
        slot = newSlot()
        spare = newSlot()
        pager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Posted so that the selected holder is bound before `playAt` looks it up; called
                // directly, `holderAt` can still be null.
                pager?.post { playAt(position) }
                // Fetches the next page once the selection is within three items of the end.
                if (position >= adapter.itemCount - 3) loadMore()
            }
        })
        load(1)
    }

    private fun newSlot() = Video.Slot(requireContext()).apply {
        player.repeatMode = Player.REPEAT_MODE_ONE
        player.addListener(object : Player.Listener {
            // Resolved on every event: the current page for the playing slot, the preload page for
            // the spare, because the two trade roles in `playAt`.
            private val h get() = holderAt(if (this@apply == slot) current else sparePos)
            override fun onPlaybackStateChanged(state: Int) {
                if (this@apply == slot) h?.b?.loading?.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                // 卡顿只在「本应播放但没动」时才算——手动暂停时卡着不记（playWhenReady 把两者分开）
                if (this@apply == slot) stat.buffering(state == Player.STATE_BUFFERING && player.playWhenReady)
            }
            override fun onRenderedFirstFrame() {
                // Stored on the slot so that `playAt` can reveal the video at once when a
                // preloaded spare is promoted after its first frame has already rendered.
                firstFrame = true
                // Also runs for the spare, so the preloaded next page swaps its cover for the
                // first frame before the user reaches it.
                h?.let { showVideo(it.b, true) }
                if (this@apply == slot) stat.firstFrame()
            }
            override fun onPlayWhenReadyChanged(ready: Boolean, reason: Int) {
                // Play and pause requests from the preloading spare are kept out of the stats.
                if (this@apply != slot) return
                if (ready) stat.request() else stat.pause()
            }
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (this@apply != slot) return
                // With `REPEAT_MODE_ONE`, an automatic transition is the clip looping back to its
                // start; every other discontinuity is a jump, flagged separately when it comes
                // from a seek.
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) stat.loop(old.positionMs, new.positionMs)
                else stat.jump(old.positionMs, new.positionMs, reason == Player.DISCONTINUITY_REASON_SEEK)
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (this@apply == slot) clock.set(isPlaying)
                if (this@apply == slot) stat.setPlaying(isPlaying)
                // The play icon appears only for a real pause: it stays hidden while buffering.
                if (this@apply == slot) h?.b?.playIcon?.visibility = if (isPlaying || player.playbackState == Player.STATE_BUFFERING) View.GONE else View.VISIBLE
            }
            override fun onPlayerError(error: PlaybackException) {
                // Errors from the spare are ignored. When `retry` returns true for the current
                // slot, nothing is logged or shown.
                if (this@apply != slot || retry { isVisibleToUser() }) return
                stat.error(error.errorCodeName)
                h?.b?.loading?.visibility = View.GONE
                this@FeedFragment.context?.toast("这部暂时播放不了，上滑看下一部")
            }
        })
    }

    private fun attach(sl: Video.Slot, view: PlayerView) {
        // Already attached to this view: nothing to move.
        if (view.player == sl.player) return
        // The old view is passed only if it still holds this player, because adapter rebinding may
        // already have detached it.
        PlayerView.switchTargetView(sl.player, sl.view?.takeIf { it.player == sl.player }, view)
        sl.view = view
    }

    fun playAt(pos: Int) {
        if (!isVisibleToUser()) return
        val item = adapter.items.getOrNull(pos) ?: return
        val h = holderAt(pos) ?: return
        val oldSlot = slot ?: return
        val nextSlot = spare ?: return
        // This page is already playing in the current slot, so re-selecting it or calling `resume`
        // restarts nothing.
        if (pos == current && h.b.player.player == oldSlot.player) return
        val url = Api.absolute(item.episode?.videoUrl) ?: return
        // 先结算上一部的观看计时
        countSeen(); clock.reset()
        stat.close()   // 上一部的观看统计随切换结束
        val prev = current
        // The spare was preloading exactly this page and URL without failing, so it can take over
        // without reloading.
        val prepared = pos == sparePos && nextSlot.url == url && !nextSlot.failed()
        // Swiping back one page: the spare becomes the player and reloads, while the old slot
        // stays on the page just left as the new spare. Example: current 5, pos 4 leaves sparePos
        // 5, so swiping forward again finds the page prepared.
        val promote = !prepared && current >= 0 && pos == current - 1
        holderAt(current)?.b?.progress?.progress = 0

        if (prepared || promote) {
            // The spare's old page loses its video, since that player is now reused here.
            if (promote) holderAt(sparePos)?.b?.let { showVideo(it, false) }
            slot = nextSlot; spare = oldSlot
            sparePos = current; current = pos
            oldSlot.demote()
        } else {
            holderAt(current)?.b?.let { showVideo(it, false) }
            holderAt(sparePos)?.b?.let { showVideo(it, false) }
            nextSlot.clear(); sparePos = -1; current = pos
        }
        // The page just left loses its buffering and play indicators.
        holderAt(prev)?.b?.let { it.loading.visibility = View.GONE; it.playIcon.visibility = View.GONE }
        val playerSlot = slot ?: return
        h.b.playIcon.visibility = View.GONE
        // A player that was not preloaded is cleared before it is attached, so the previous clip's
        // picture never appears on the new page.
        if (!prepared) {
            showVideo(h.b, false)
            playerSlot.clear()
        }
        attach(playerSlot, h.b.player)
        if (prepared) {
            playerSlot.promote()
            // A preloaded first frame shows the video immediately; otherwise the page waits for
            // `onRenderedFirstFrame`.
            showVideo(h.b, playerSlot.firstFrame)
            h.b.loading.visibility = if (playerSlot.player.playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
        } else {
            playerSlot.load(url)
        }
        playerSlot.player.setPlaybackSpeed(Prefs.defaultSpeed)
        // The previous session was closed above; when the episode is missing, number 1 is
        // recorded.
        stat.open(item.id, item.episode?.number ?: 1, explore = true)
        stat.request()
        // That first frame rendered during preloading, so the listener will not report it again;
        // it is reported here instead.
        if (prepared && playerSlot.firstFrame) stat.firstFrame()
        playerSlot.player.playWhenReady = true
        // Synced explicitly because `onIsPlayingChanged` does not fire if the promoted player is
        // already playing.
        clock.set(playerSlot.player.isPlaying); stat.setPlaying(playerSlot.player.isPlaying)
        // 预取后面三页的封面
        for (n in (pos + 1)..(pos + 3)) adapter.items.getOrNull(n)?.let { Api.absolute(it.coverUrl) }?.let { Glide.with(this).load(it).preload() }
    }

    /** 预载的备用播放器被拒时，清掉它并让封面归位。 */
    private fun dropForbidden() {
        // `!= true` also covers a null spare; only a confirmed forbidden preload is dropped.
        if (spare?.forbidden() != true) return
        holderAt(sparePos)?.b?.let { showVideo(it, false) }
        spare?.clear()
        sparePos = -1
    }

    /** 当前视频稳定后，用备用播放器预载下一页。 */
    private fun preloadNext() {
        val cur = slot ?: return
        val waitingSpare = spare ?: return
        val next = current + 1
        if (current < 0 || !isVisibleToUser()) return
        // Already preloading the next page: the slot is only reattached, since that page's holder
        // may have been rebound. `attach` returns early when the view is unchanged.
        if (sparePos == next) {
            holderAt(next)?.let { attach(waitingSpare, it.b.player) }
            return
        }
        // Preloading starts only after the current slot reports `settled()` and
        // `Video.preloadAllowed()` permits it.
        if (!cur.settled() || !Video.preloadAllowed()) return
        val url = Api.absolute(adapter.items.getOrNull(next)?.episode?.videoUrl) ?: return
        // Whatever page the spare served before, such as the page left behind after a swipe back,
        // returns to its cover.
        holderAt(sparePos)?.b?.let { showVideo(it, false) }
        sparePos = next
        waitingSpare.load(url, preload = true)
        holderAt(next)?.let { showVideo(it.b, false); attach(waitingSpare, it.b.player) }
    }

    /** 在封面和视频画面之间切换 */
    fun showVideo(b: ItemFeedBinding, on: Boolean) {
        // The cover becomes invisible rather than gone, so the layout keeps its place; the surface
        // view itself is never hidden, only faded through alpha.
        b.cover.visibility = if (on) View.INVISIBLE else View.VISIBLE
        b.player.videoSurfaceView?.alpha = if (on) 1f else 0.01f
    }

    /** 是不是用户现在"正在刷推荐"——生命周期 resumed 且没被上层 show/hide 盖住 */
    fun isVisibleToUser() = isResumed && !isHidden

    /** 当前这部播放满 5 秒记为已看，并刷新标签。 */
    private fun countSeen() {
        // `clock` runs only while the current player is playing and is reset on every page switch,
        // so this means 5000 ms of actual playback of this item.
        if (clock.elapsed() < 5000) return
        val item = adapter.items.getOrNull(current) ?: return
        if (Prefs.isSeen(item.slug)) return
        Prefs.markSeen(item.slug)
        // Rebinds the tag row so the seen marker appears at once.
        holderAt(current)?.let { adapter.bindTags(it.b, item) }
    }

    private fun loadMore() {
        // Skips the call while a load is running or before the first page has succeeded.
        if (job?.isActive == true || page !in 1 until lastPage) return
        load(page + 1)
    }

    /** newSeed/newReplay 默认沿用当前值，加载成功后才生效。 */
    private fun load(p: Int, newSeed: Int = seed, newReplay: Boolean = replay) {
        // Cancels any load in flight, so a refresh overrides a pending next page. The loading text
        // is shown only when there is nothing else on screen.
        job?.cancel(); if (p == 1 && adapter.itemCount == 0) { empty?.text = "加载中…"; empty?.visibility = View.VISIBLE }
        // Page 1 starts a new round with no exclusions; later pages exclude every slug already
        // received in this round.
        val exclude = if (p == 1) emptySet() else shown.toSet()
        job = viewLifecycleOwner.lifecycleScope.launch {
            val batch = try {
                // Keeps only items that have a video URL, and drops seen ones unless replay is on.
                collectFeed(p, exclude, keep = { it.episode?.videoUrl != null && (newReplay || !Prefs.isSeen(it.slug)) }, fetch = { pg ->
                    Api.service.feed(newSeed, pg, 20).let { (it.data ?: emptyList()) to it.meta?.lastPage }
                })
            }
            catch (e: CancellationException) { throw e }
            catch (_: Exception) {
                // 连败越多，自动重试越晚
                fails++; retryAt = SystemClock.elapsedRealtime() + retryDelayMs(fails)
                // With nothing to show, the empty view becomes a tap-to-retry prompt.
                if (adapter.itemCount == 0) { empty?.text = "加载失败，点这里重试"; empty?.visibility = View.VISIBLE }
                else when {
                    p == 1 -> context?.toast("刷新失败，请检查网络")
                    // The network toast appears only on the first consecutive failure and only
                    // when the user sits on the last item.
                    fails == 1 && current >= adapter.itemCount - 1 -> context?.toast("网络不太好，稍后自动重试")
                }
                return@launch
            }
            // Seed and replay take effect only here, so a failed reselect keeps the previous
            // values.
            fails = 0; seed = newSeed; replay = newReplay; page = batch.page; lastPage = batch.lastPage
            if (p == 1) shown.clear()
            shown += batch.items.map { it.slug }
            // An empty first page caused by every title having been seen leads to the all-seen
            // screen instead of a plain empty list.
            if (p == 1 && batch.items.isEmpty() && !newReplay && Prefs.seenCount() > 0) { allSeen(); return@launch }
            adapter.add(batch.items, reset = p == 1)
            empty?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            empty?.text = "还没有可播放的短剧"
            // Setting current to -1 keeps the `pos == current` short-circuit in `playAt` from
            // skipping position 0 of the new list.
            if (p == 1) { current = -1; resetSlots() }
            // `setCurrentItem(0)` may not fire `onPageSelected` when the pager is already at 0, so
            // `playAt(0)` is posted explicitly.
            if (p == 1 && adapter.itemCount > 0) { pager?.setCurrentItem(0, false); pager?.post { playAt(0) } }
        }
    }

    /** 未看过的都看完了：显示提示和重温入口，而不是空屏。 */
    fun allSeen() {
        resetSlots()
        current = -1
        adapter.add(emptyList(), reset = true)
        empty?.text = "新剧都看完啦 🎉\n有新剧上架会第一时间推荐\n\n点这里重温看过的"
        empty?.visibility = View.VISIBLE
        // With replay on, a tap on the empty view (`load(1)`) also brings back seen titles.
        replay = true
    }

    /** 重新选到推荐 tab —— 当作刷新信号：换一个种子，回到只看未看过。 */
    override fun onReselect() = load(1, newSeed = (1..9_000).random(), newReplay = false)

    fun resetSlots() {
        // Settles timing and stats before both players are cleared, and frees the spare from its
        // page.
        clock.reset(); stat.close()
        slot?.clear()
        spare?.clear(); sparePos = -1
    }

    override fun onResume() {
        super.onResume()
        // The fragment can resume while hidden by show/hide; `onHiddenChanged` resumes it later.
        if (!isHidden) resume()
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) pause() else if (isResumed) resume()
    }

    private fun resume() {
        Net.listen(onNet)
        player?.setPlaybackSpeed(Prefs.defaultSpeed)   // 切回时按全局设置重设倍速
        slot?.resume()
        // `playAt` returns early if this page is already playing, so resume does not restart the
        // clip.
        pager?.let { p -> p.post { playAt(p.currentItem) } }
        ticker.removeCallbacks(tick); ticker.post(tick)
        if (holderAt(current) != null) adapter.notifyItemChanged(current, "marks")  // 可能在别的页面点了赞/收藏；带 payload，只刷新计数和标签
    }

    private fun pause() {
        Net.unlisten(onNet)
        // Pending watch time is settled while the clock still holds it.
        player?.pause(); clock.set(false); stat.leave(); countSeen()
        // The preload is abandoned on pause; after `resume`, the tick starts it again.
        holderAt(sparePos)?.b?.let { showVideo(it, false) }
        spare?.clear()
        sparePos = -1
        ticker.removeCallbacks(tick)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both players are released and references dropped, because the holders they drew into are
        // gone with the view.
        Net.unlisten(onNet); ticker.removeCallbacks(tick); stat.close(); slot?.player?.release(); spare?.player?.release()
        slot = null; spare = null; sparePos = -1; current = -1
        pager = null; empty = null
    }

    inner class FeedAdapter : RecyclerView.Adapter<FeedAdapter.VH>() {
        val items = mutableListOf<FeedItem>()
        fun add(list: List<FeedItem>, reset: Boolean) {
            // A reset rebinds everything; an append notifies only the inserted range.
            if (reset) { items.clear(); items.addAll(list); notifyDataSetChanged() }
            else { val at = items.size; items.addAll(list); notifyItemRangeInserted(at, list.size) }
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val b = ItemFeedBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            lateinit var vh: VH
            // Reads `vh` lazily; the lateinit value is assigned on the next line, before any click
            // can happen.
            val cur = { items.getOrNull(vh.bindingAdapterPosition) }  // 点击时按当前位置取条目
            vh = VH(b)

            b.page.setOnClickListener {
                val p = player ?: return@setOnClickListener
                // Taps toggle playback only on the page the current slot is playing.
                if (vh.bindingAdapterPosition != current) return@setOnClickListener
                if (p.isPlaying) p.pause() else slot?.resume()
            }
            b.synopsis.setOnClickListener {
                // Toggles the synopsis between 2 and 8 lines.
                b.synopsis.maxLines = if (b.synopsis.maxLines == 2) 8 else 2
            }

            b.like.setOnClickListener {
                val d = cur() ?: return@setOnClickListener
                // The toggle callback stores the returned count and redraws only this holder's
                // marks.
                Interact.toggle(requireContext(), viewLifecycleOwner.lifecycleScope, "like", d.toCard(), d.likes) { _, n -> d.likes = n; bindMarks(b, d) }
            }
            b.fav.setOnClickListener {
                val d = cur() ?: return@setOnClickListener
                Interact.toggle(requireContext(), viewLifecycleOwner.lifecycleScope, "favorite", d.toCard(), d.favorites) { _, n -> d.favorites = n; bindMarks(b, d) }
            }
            b.comment.setOnClickListener {
                val d = cur() ?: return@setOnClickListener
                Interact.comments(requireContext(), viewLifecycleOwner.lifecycleScope, d.slug, d.episode?.number) { d.comments += 1; bindMarks(b, d) }
            }
            b.share.setOnClickListener { cur()?.let { Interact.share(requireContext(), it.toCard()) } }

            val full = View.OnClickListener {
                val d = cur() ?: return@OnClickListener
                // Only the page now playing passes its playback position; any other page opens at
                // 0.
                val pos = if (vh.bindingAdapterPosition == current) player?.currentPosition ?: 0L else 0L
                Prefs.markSeen(d.slug)  // 进入详情即记为已看；在播的这部带上播放进度
                startActivity(DramaActivity.intent(requireContext(), d.slug, d.episode?.number ?: 1, pos))
            }
            b.watchFull.setOnClickListener(full); b.title.setOnClickListener(full)
            return vh
        }

        override fun onBindViewHolder(h: VH, position: Int, payloads: MutableList<Any>) {
            // 带 payload 时只刷新计数和标签，不动封面和播放器
            if (payloads.isNotEmpty()) { bindMarks(h.b, items[position]); bindTags(h.b, items[position]); return }
            onBindViewHolder(h, position)
        }

        override fun onBindViewHolder(h: VH, position: Int) {
            val d = items[position]
            val b = h.b

            poster(b.cover, d.coverUrl, d.colors)
            showVideo(b, false)  // 先显示封面，首帧到了再切到视频
            // 复用时，既不是当前页也不是预载页的格子要摘掉挂着的共享播放器，免得露出上一部的画面。
            if (position != current && position != sparePos) b.player.player?.let { p ->
                listOfNotNull(slot, spare).firstOrNull { sl -> sl.player == p }?.view = null
                b.player.player = null
            }
            b.playIcon.visibility = View.GONE
            b.loading.visibility = View.GONE
            b.progress.progress = 0

            b.title.text = "《${d.title}》"
            b.synopsis.text = d.synopsis?.takeIf { it.isNotBlank() } ?: d.hook.orEmpty()
            b.synopsis.maxLines = 2   // 复用安全：折叠态不带着上一部的展开痕迹
            bindTags(b, d)

            // Ongoing series show an updating label; others show their total episode count.
            val done = if (d.status == "ongoing") "更新中" else "全 ${d.totalEpisodes} 集"
            b.watchFull.text = "▶  观看完整短剧 · $done"
            bindMarks(b, d)
        }

        /** 标签行：已看过在前，最多 4 个类型标签在后。 */
        fun bindTags(b: ItemFeedBinding, d: FeedItem) {
            // Reads the seen state fresh, which lets `countSeen` refresh the marker by calling
            // this again.
            val seen = if (Prefs.isSeen(d.slug)) "✓ 已看过" else null
            val type = d.tags.orEmpty().take(4).map { "#${it.name}" }
            b.tags.text = (listOfNotNull(seen) + type).joinToString("  ")
            b.tags.visibility = if (b.tags.text.isBlank()) View.GONE else View.VISIBLE
        }

        private fun bindMarks(b: ItemFeedBinding, d: FeedItem) {
            val ctx = requireContext(); val accent = ctx.getColor(R.color.brand1)
            // A zero count shows the action label instead of a number.
            b.like.text = if (d.likes > 0) Interact.count(d.likes) else "点赞"
            b.fav.text = if (d.favorites > 0) Interact.count(d.favorites) else "收藏"
            b.comment.text = if (d.comments > 0) Interact.count(d.comments) else "评论"
            TextViewCompat.setCompoundDrawableTintList(b.like, ColorStateList.valueOf(if (Prefs.isLiked(d.slug)) accent else Color.WHITE))
            TextViewCompat.setCompoundDrawableTintList(b.fav, ColorStateList.valueOf(if (Prefs.isFavorite(d.slug)) 0xFFFFC53D.toInt() else Color.WHITE))
        }

        inner class VH(val b: ItemFeedBinding) : RecyclerView.ViewHolder(b.root)
    }
}
