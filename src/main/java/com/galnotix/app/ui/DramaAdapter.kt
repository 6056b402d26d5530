/*
 * Binds DramaCard items into poster cards and picks one of three badge modes on each bind:
 * selection when picked is non-null, rank when ranked is set, and otherwise seen/NEW plus a status
 * badge. submit either replaces the whole list or appends to it, and onBindViewHolder reads items
 * by adapter position, so rank numbers follow list order. The picked setter sends no notification,
 * so after changing it the caller must notify the adapter before visible cards show the new marks.
 */
package com.galnotix.app.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnotix.app.R
import com.galnotix.app.data.DramaCard
import com.galnotix.app.data.Prefs
import com.galnotix.app.databinding.ItemDramaBinding

/**
 * 剧卡片适配器。
 * - fixedWidthDp：非 null 时卡片按固定宽度排布
 * - ranked：排行榜模式，状态角标换成 TOP 名次，前三名配金银铜底色
 * - subline：左下小字的覆写；null 或返回 null 时显示前三个标签
 * - picked：选择模式——已选的 slug 显示 ✓，其余显示 ○ 并压暗海报
 */
class DramaAdapter(
    private val fixedWidthDp: Int? = null,
    private val ranked: Boolean = false,
    /** 左下小字的覆写：本地列表可自行拼文案，不走默认标签。 */
    private val subline: ((DramaCard) -> String?)? = null,
    private val onClick: (DramaCard) -> Unit,
) : RecyclerView.Adapter<DramaAdapter.VH>() {
    /** 选择模式：已选剧的 slug 集合。非 null 即启用；null = 常规模式（看过/NEW 角标）。 */
    var picked: Set<String>? = null

    /**
     * Public and mutable, so code that edits it directly skips the notify calls that submit makes.
     */
    val items = mutableListOf<DramaCard>()

    /**
     * Appending keeps existing cards bound; for example, with 20 items, appending 10 records s=20
     * and notifies an insert at 20 with count 10.
     */
    fun submit(list: List<DramaCard>, append: Boolean = false) {
        if (!append) { items.clear(); items += list; notifyDataSetChanged() }
        else { val s = items.size; items += list; notifyItemRangeInserted(s, list.size) }
    }

    override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
        val b = ItemDramaBinding.inflate(LayoutInflater.from(p.context), p, false)
        // Only fixed-width cards replace the layout params; otherwise the params inflated against
        // parent p are kept.
        fixedWidthDp?.let { b.root.layoutParams = ViewGroup.LayoutParams(dp(it, p.context), ViewGroup.LayoutParams.WRAP_CONTENT) }
        return VH(b)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, pos: Int) {
        val d = items[pos]; val b = h.b
        poster(b.poster, d.coverUrl, d.colors)
        b.posterTitle.text = d.title
        b.posterTitle.visibility = if (d.coverUrl.isNullOrBlank()) View.VISIBLE else View.GONE  // 无封面时片名盖在海报上
        b.badgeEp.text = when {
            // An ongoing drama with latestEpisode null or 0 falls through to the total text, e.g.
            // latest 0 and total 24 shows 全24集.
            d.status == "ongoing" && (d.latestEpisode ?: 0) > 0 -> "更新至${d.latestEpisode}集"
            else -> "全${d.totalEpisodes}集"
        }
        b.badgeViews.text = if (d.views > 0) "▶ ${Interact.count(d.views)}" else ""
        // 选择模式用 ✓/○ 角标；常规模式：看过优先，其次服务端的 isNew
        val seen = picked == null && Prefs.isSeen(d.slug)
        b.badgeNew.text = when {
            picked != null -> if (d.slug in picked!!) "✓" else "○"
            seen -> "看过"
            else -> "NEW"
        }
        // In regular mode a seen drama shows 看过 even when isNew is true, and the badge hides only
        // when neither applies.
        b.badgeNew.visibility = if (picked != null || seen || d.isNew) View.VISIBLE else View.GONE
        b.poster.alpha = if (picked != null && d.slug !in picked!!) 0.45f else 1f   // 未选的压暗
        b.badgeStatus.backgroundTintList = null   // 复用重置，免得名次底色粘到别的卡上
        if (ranked) {
            // The rank comes from the position, e.g. pos 0 shows TOP 1 with the first tint, and
            // pos 3 shows TOP 4 with white text and no tint.
            val rank = pos + 1
            b.badgeStatus.text = "TOP $rank"; b.badgeStatus.visibility = View.VISIBLE
            // 前三名金银铜实底
            b.badgeStatus.setTextColor(if (rank <= 3) Color.parseColor("#2A1205") else Color.WHITE)
            // Here pos is 0..2 because rank <= 3, so the three-colour list is always indexed in
            // range.
            if (rank <= 3) b.badgeStatus.backgroundTintList = ColorStateList.valueOf(
                Color.parseColor(listOf("#FFC53D", "#D9D9E3", "#E8A06A")[pos]))
        } else {
            // 状态角标用主题色
            b.badgeStatus.setTextColor(b.root.context.getColor(R.color.brand2))
            // Statuses other than upcoming and ongoing hide the badge, but its text colour is
            // still set on every bind.
            when (d.status) {
                "upcoming" -> { b.badgeStatus.text = "预告"; b.badgeStatus.visibility = View.VISIBLE }
                "ongoing" -> { b.badgeStatus.text = "连载中"; b.badgeStatus.visibility = View.VISIBLE }
                else -> b.badgeStatus.visibility = View.GONE
            }
        }
        // fullTitle wins when present; below it, a null subline result falls back to tags, and
        // null tags give an empty line.
        b.title.text = d.fullTitle ?: d.title
        // 默认小字：去掉「原创」后的前三个标签
        b.tags.text = subline?.invoke(d)
            ?: d.tags.orEmpty().filter { it.slug != "yuanchuang" }.take(3).joinToString(" · ") { it.name }
        // The listener captures this bind's card, so a recycled holder reports whichever card it
        // was last bound to.
        b.root.setOnClickListener { onClick(d) }
    }

    class VH(val b: ItemDramaBinding) : RecyclerView.ViewHolder(b.root)
}
