/*
 * Shows the home feed as one RecyclerView whose rows are a header, an optional banner pager,
 * optional promo chips, a continue-watching section built from local history, and then the
 * server's module sections. submit rebuilds the whole row list from a Home and a tag list, and
 * refreshContinue patches only the continue-watching row in place. Each Row variant maps to one
 * view type; onCreateViewHolder builds most views in code, and only sections inflate a layout. The
 * banner auto-advance runnable shares the handler and the pager field, and the host calls stopAuto
 * to halt it. continueRow refreshes the watch map, which SectionVH reads to show progress.
 */
package com.galnotix.app.ui

import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.chip.ChipGroup
import com.galnotix.app.R
import com.galnotix.app.data.BannerItem
import com.galnotix.app.data.Home
import com.galnotix.app.data.ModuleBlock
import com.galnotix.app.data.Notice
import com.galnotix.app.data.Prefs
import com.galnotix.app.data.TagFull
import com.galnotix.app.databinding.ItemSectionBinding

/** 首页: 头部(搜索+标签+入口+公告) → 轮播 → 推广 → 继续观看 → 分区(更多|) */
class HomeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row variants; getItemViewType maps each one to a fixed view type number.
     */
    private sealed interface Row
    private data class Header(val tags: List<TagFull>, val notices: List<Notice>) : Row
    private data class Banners(val list: List<BannerItem>) : Row
    private data class Promos(val home: Home) : Row
    private data class Section(val m: ModuleBlock) : Row
    /** 观看记录按 slug 索引, 续播分区据此显示进度 */
    private var watch = mapOf<String, Prefs.Watch>()

    private val rows = ArrayList<Row>()
    /**
     * The most recently bound banner pager, which tick advances.
     */
    private var pager: ViewPager2? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This flag outlives submit calls, so after a close every later submit also drops the notices
     * for the life of this adapter.
     */
    private var noticeClosed = false   // 关闭公告即整栏隐藏(本地状态,不写盘)

    /**
     * Rebuilds the watch map as a side effect, even when history is empty, so progress lookups
     * never use old entries. It returns null for empty history; otherwise it returns a section of
     * the first 10 cards under the CONTINUE slug. With 15 history entries, the row shows 10 cards,
     * while watch still indexes all 15.
     */
    private fun continueRow(): Section? {
        val items = Prefs.watchHistory()
        watch = items.associateBy { it.card.slug }
        if (items.isEmpty()) return null
        return Section(ModuleBlock(
            CONTINUE, "继续观看", null,
            items.take(10).map { it.card }))
    }

    /**
     * The header is always added first. Both refreshContinue and the notice-close handler rely on
     * it sitting at index 0.
     */
    fun submit(h: Home, tags: List<TagFull>) {
        rows.clear()
        // Once a notice is closed, notices stay empty here whatever the server sends.
        rows.add(Header(tags, if (noticeClosed) emptyList() else h.notices ?: emptyList()))
        if (!h.banners.isNullOrEmpty()) rows.add(Banners(h.banners))
        if (!h.promos.isNullOrEmpty()) rows.add(Promos(h))
        continueRow()?.let { rows.add(it) }
        h.modules.orEmpty().forEach { rows.add(Section(it)) }   // 服务端模块分区,紧跟续播后
        // The whole list is replaced, so a full refresh is used instead of item-level
        // notifications.
        notifyDataSetChanged()
    }

    /** 只刷新续播分区: 有刷有插(插在首个分区前), 历史清空则整行移除 */
    fun refreshContinue() {
        // Before the first submit there is no header yet, so there is nothing to patch.
        if (rows.isEmpty()) return
        // Finds the continue row by its synthetic slug, not by its position.
        val pos = rows.indexOfFirst { it is Section && it.m.slug == CONTINUE }
        val row = continueRow()
        // There are three cases: replace in place, remove when history emptied, or insert when it
        // first appears. If there is neither an old row nor a new one, nothing happens.
        when {
            pos >= 0 && row != null -> { rows[pos] = row; notifyItemChanged(pos) }
            pos >= 0 -> { rows.removeAt(pos); notifyItemRemoved(pos) }
            row != null -> {
                // Inserts before the first section, which is where submit places the continue row.
                // For rows [Header, Banners, Section(a)], at is 2. With no sections, the row is
                // appended at the end.
                val at = rows.indexOfFirst { it is Section }.let { if (it < 0) rows.size else it }
                rows.add(at, row); notifyItemInserted(at)
            }
        }
    }
    /**
     * Drops any pending tick. A later banner bind posts it again.
     */
    fun stopAuto() = handler.removeCallbacks(tick)

    override fun getItemCount() = rows.size
    /**
     * Header is 3, Banners is 0, Promos is 1, Section is 2. onCreateViewHolder switches on these
     * same numbers.
     */
    override fun getItemViewType(position: Int) = when (rows[position]) {
        is Header -> 3; is Banners -> 0; is Promos -> 1; is Section -> 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val ctx = parent.context
        return when (viewType) {
            0 -> {
                val vp = ViewPager2(ctx).apply {
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        bannerHeight(ctx)).apply {
                        setMargins(16.dp(ctx), 4.dp(ctx), 16.dp(ctx), 0)
                    }
                    // Clips the pager's pages to the outline of the background set on the next
                    // line.
                    clipToOutline = true
                    background = gradientOf(listOf("#15151C"), 14.dp(ctx))   // 轮播窗的兜底底, 非默认图
                }
                object : RecyclerView.ViewHolder(vp) {}
            }
            1 -> {
                // The promo chips go into a single-line ChipGroup inside a horizontal scroller.
                // onBindViewHolder later reaches that group as child 0.
                val hs = HorizontalScrollView(ctx).apply {
                    isHorizontalScrollBarEnabled = false
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 8.dp(ctx) }
                }
                hs.addView(ChipGroup(ctx).apply {
                    isSingleLine = true
                    setPadding(16.dp(ctx), 0, 16.dp(ctx), 0)
                })
                object : RecyclerView.ViewHolder(hs) {}
            }
            3 -> {
                val box = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                // The header container starts empty, because HeaderVH.bind fills it on every bind.
                HeaderVH(box)
            }
            else -> SectionVH(ItemSectionBinding.inflate(LayoutInflater.from(ctx), parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val ctx = holder.itemView.context
        when (val row = rows[position]) {
            is Header -> (holder as HeaderVH).bind(row) {
                // 关闭公告 = 整栏隐藏,不留白条 (本地状态,不写盘)
                noticeClosed = true
                // Swaps in a header without notices and redraws position 0, relying on the header
                // always being the first row.
                rows[0] = Header(row.tags, emptyList())
                notifyItemChanged(0)
            }
            is Banners -> {
                (holder.itemView as ViewPager2).let {
                    it.adapter = BannerAdapter(row.list)
                    pager = it
                }
                // Removing before posting keeps repeated binds from stacking several ticks. Each
                // bind restarts the 5-second delay.
                handler.removeCallbacks(tick)
                handler.postDelayed(tick, 5000)
            }
            is Promos -> {
                val group = (holder.itemView as HorizontalScrollView).getChildAt(0) as ChipGroup
                // A recycled holder still carries old chips, so they are cleared before adding the
                // current promos.
                group.removeAllViews()
                row.home.promos.orEmpty().forEach { p ->
                    group.addChip("${p.icon ?: ""} ${p.title}") { ctx.openLink(p.url) }
                }
            }
            is Section -> (holder as SectionVH).bind(row.m)
        }
    }

    /** 头部: 胶囊搜索 + 标签条 + 入口行 + 首页公告 */
    private class HeaderVH(private val box: LinearLayout) : RecyclerView.ViewHolder(box) {
        /**
         * Rebuilds every child view from scratch, so binding twice never duplicates the search
         * box, tag bar, entry row or notice bar.
         */
        fun bind(h: Header, onCloseNotice: () -> Unit) {
            val ctx = box.context
            box.removeAllViews()
            // 胶囊搜索
            val search = TextView(ctx).apply {
                text = "搜索短剧、标签或题材"
                textSize = 14f
                setTextColor(ctx.getColor(R.color.dim))
                setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)
                compoundDrawablePadding = 8.dp(ctx)
                TextViewCompat.setCompoundDrawableTintList(this,
                    ColorStateList.valueOf(ctx.getColor(R.color.dim)))
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_round_card)
                setPadding(14.dp(ctx), 0, 14.dp(ctx), 0)
                // Acts only when the context is a MainActivity; with any other context the tap
                // does nothing.
                setOnClickListener { (ctx as? MainActivity)?.goSearch() }
            }
            box.addView(search, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 42.dp(ctx)
            ).apply { setMargins(16.dp(ctx), 2.dp(ctx), 16.dp(ctx), 0) })

            // 标签条 (首部固定「全部」= 进书库)
            if (h.tags.isNotEmpty()) {
                val cg = ChipGroup(ctx).apply {
                    isSingleLine = true
                    setPadding(16.dp(ctx), 0, 16.dp(ctx), 0)
                }
                // The "全部" chip is always first and opens the library, not a tag list.
                cg.addChip("全部") { (ctx as? MainActivity)?.goLibrary() }
                h.tags.forEach { t ->
                    cg.addChip(t.name) {
                        ctx.startActivity(ListActivity.tag(ctx, t.slug, t.name))
                    }
                }
                box.addView(HorizontalScrollView(ctx).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(cg)
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 6.dp(ctx) })
            }

            // 入口行 (4 格)
            val grid = LinearLayout(ctx).apply { setPadding(10.dp(ctx), 4.dp(ctx), 10.dp(ctx), 0) }
            // Four entries, each with zero width and weight 1, so they share the row's width
            // equally.
            listOf(Triple("🏆", "排行榜", "hot"), Triple("🆕", "新剧", "new"),
                Triple("💝", "心愿榜", "wish"), Triple("⏰", "催更", "urge")
            ).forEach { (icon, label, slug) ->
                grid.addView(TextView(ctx).apply {
                    text = "$icon\n$label"; gravity = Gravity.CENTER
                    textSize = 13f; setLineSpacing(4.dp(ctx).toFloat(), 1f)
                    setTextColor(ctx.getColor(R.color.text))
                    setBackgroundResource(R.drawable.bg_round_card)
                    setPadding(0, 10.dp(ctx), 0, 10.dp(ctx))
                    setOnClickListener {
                        ctx.startActivity(ListActivity.rank(ctx, slug, label))   // 入口 = 榜单,不是标签分类
                    }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    setMargins(6.dp(ctx), 0, 6.dp(ctx), 0)
                })
            }
            box.addView(grid, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 4.dp(ctx) })

            // 首页公告 (喇叭滚动; 有链接可点, 可关; 关闭即整栏消失不留白条)
            if (h.notices.isNotEmpty()) {
                val bar = LinearLayout(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setBackgroundResource(R.drawable.bg_round_card)
                    setPadding(12.dp(ctx), 0, 4.dp(ctx), 0)
                }
                val marquee = TextView(ctx).apply {
                    // All notice titles scroll in one marquee line, separated by six spaces.
                    text = "📢  " + h.notices.joinToString("      ") { it.title }
                    textSize = 12f; setTextColor(ctx.getColor(R.color.brand2))
                    isSingleLine = true; ellipsize = TextUtils.TruncateAt.MARQUEE
                    // A repeat limit of -1 loops forever, and the marquee scrolls only while the
                    // view is selected.
                    marqueeRepeatLimit = -1; isSelected = true
                    // Only the first notice whose url is neither blank nor "#" makes the bar
                    // clickable. If no notice has such a url, the marquee has no click action.
                    h.notices.firstOrNull { !it.url.isNullOrBlank() && it.url != "#" }?.url
                        ?.let { url -> setOnClickListener { ctx.openLink(url) } }   // 公告→外链
                }
                val close = TextView(ctx).apply {
                    text = "✕"; contentDescription = "关闭公告"; gravity = Gravity.CENTER
                    setTextColor(ctx.getColor(R.color.dim))
                    // Calls the adapter's callback, which sets noticeClosed and removes the bar by
                    // rebinding the header.
                    setOnClickListener { onCloseNotice() }
                }
                bar.addView(marquee, LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                bar.addView(close, LinearLayout.LayoutParams(36.dp(ctx), 36.dp(ctx)))
                box.addView(bar, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 36.dp(ctx)
                ).apply { setMargins(16.dp(ctx), 10.dp(ctx), 16.dp(ctx), 6.dp(ctx)) })
            }
        }
    }

    /**
     * An inner class, so the subline lambda can read the adapter's watch map.
     */
    inner class SectionVH(val b: ItemSectionBinding) : RecyclerView.ViewHolder(b.root) {
        private var isContinue = false
        /**
         * The subline lambda reads isContinue when each card binds, so a recycled holder switches
         * between showing progress and showing nothing.
         */
        private val horizontal = DramaAdapter(fixedWidthDp = 118, subline = { d ->
            if (isContinue) MyContentActivity.progressText(watch[d.slug]) else null
        }) { d ->
            b.root.context.startActivity(DramaActivity.intent(b.root.context, d.slug))
        }
        init {
            b.list.layoutManager = LinearLayoutManager(b.root.context, LinearLayoutManager.HORIZONTAL, false)
            b.list.adapter = horizontal
        }
        fun bind(m: ModuleBlock) {
            isContinue = m.slug == CONTINUE
            // A title "热播" with subtitle "每日" shows as "热播 | 每日"; a blank subtitle shows just the
            // title.
            b.title.text = if (m.subtitle.isNullOrBlank()) m.title else "${m.title} | ${m.subtitle}"
            // The continue row's "more" link opens the history screen; other sections open their
            // module list.
            b.more.setOnClickListener {
                val ctx = it.context
                ctx.startActivity(
                    if (isContinue) MyContentActivity.intent(ctx, "history")
                    else ListActivity.module(ctx, m.slug, m.title)
                )
            }
            horizontal.submit(m.items.orEmpty())
        }
    }

    /**
     * Advances the pager one page and wraps around: with 3 pages, page 2 goes to page 0. With zero
     * or one page it stays put. It reposts itself every 5 seconds, even when pager is null, until
     * stopAuto removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            pager?.let { vp ->
                val n = vp.adapter?.itemCount ?: 0
                if (n > 1) vp.currentItem = (vp.currentItem + 1) % n
            }
            handler.postDelayed(this, 5000)
        }
    }

    /**
     * A synthetic slug that marks the locally built continue-watching section apart from the
     * server's modules.
     */
    private companion object {
        // 续播本地分区的合成 slug
        const val CONTINUE = "__continue"
    }
}
