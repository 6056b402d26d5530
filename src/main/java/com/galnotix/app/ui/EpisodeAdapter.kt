/*
 * Shows a numbered grid for episodes start through start+total-1, greying and disabling numbers
 * that have no released Episode and marking one selected number. setRange sets the window and
 * rebinds everything, while select refreshes only the cells that changed, and each position maps
 * to number start+pos.
 */
package com.galnotix.app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnotix.app.data.Episode
import com.galnotix.app.databinding.ItemEpisodeBinding

/** 选集网格：数字按钮，未放出的集变灰。 */
class EpisodeAdapter(val onPick: (Episode) -> Unit) :
    RecyclerView.Adapter<EpisodeAdapter.VH>() {
    /**
     * released is keyed by episode number, and associateBy keeps the last episode when numbers
     * repeat.
     */
    private var total = 0; private var released = mapOf<Int, Episode>(); private var selected = 0
    private var start = 1

    fun set(total: Int, eps: List<Episode>) = setRange(1, total, eps)    // 从 1 号排到 total

    /** 网格显示 [from,to] 这一段，eps 是其中已放出的集——网格从 from 号起排。 */
    fun setRange(from: Int, to: Int, eps: List<Episode>) {
        // For example, from=11 and to=20 give total 10, and to below from gives 0 cells rather
        // than a negative count.
        start = from; total = (to - from + 1).coerceAtLeast(0)
        released = eps.associateBy { it.number }; notifyDataSetChanged()
    }

    fun select(n: Int) {
        // The selection is stored even when it falls outside the window, e.g. with start 11 and
        // total 10, select(25) refreshes no cell but would highlight 25 if a later range includes
        // it.
        val prev = selected; selected = n
        // 只刷新新旧两格
        if (prev - start in 0 until total) notifyItemChanged(prev - start)
        if (n - start in 0 until total) notifyItemChanged(n - start)
    }

    override fun onCreateViewHolder(p: ViewGroup, t: Int) =
        VH(ItemEpisodeBinding.inflate(LayoutInflater.from(p.context), p, false))
    override fun getItemCount() = total
    override fun onBindViewHolder(h: VH, pos: Int) {
        val n = start + pos; val ep = released[n]
        h.b.ep.text = n.toString()
        h.b.ep.isEnabled = ep != null
        h.b.ep.isSelected = n == selected
        // 未放出的集压暗
        h.b.ep.alpha = if (ep == null) 0.4f else 1f
        // Clicks on unreleased numbers do nothing, because ep is null.
        h.b.ep.setOnClickListener { ep?.let(onPick) }
    }
    class VH(val b: ItemEpisodeBinding) : RecyclerView.ViewHolder(b.root)
}
