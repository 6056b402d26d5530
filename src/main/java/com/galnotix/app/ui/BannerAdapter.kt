/*
 * Binds each banner item: a poster with the drama's colours, and a large title only when there is
 * no image. The subtitle is always set. The episode label and the click-through appear only when
 * the item carries a drama.
 */
package com.galnotix.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnotix.app.data.BannerItem
import com.galnotix.app.databinding.ItemBannerBinding

/**
 * 首页 banner 轮播:带 drama 的条目点击进入 [DramaActivity],
 * 没有 drama 的只展示不跳转。没有图片时用大字标题占位。
 */
internal class BannerAdapter(val list: List<BannerItem>) :
    RecyclerView.Adapter<BannerAdapter.VH>() {

    class VH(val b: ItemBannerBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemBannerBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val item = list[position]
        val drama = item.drama
        h.b.bg.poster(item.imageUrl, drama?.colors)
        // A null or blank imageUrl puts the title in the large placeholder. Otherwise the
        // placeholder is cleared so a recycled holder shows no old text.
        h.b.big.text = if (item.imageUrl.isNullOrBlank()) item.title else ""
        h.b.title.text = item.title
        h.b.subtitle.text = item.subtitle.orEmpty()
        // Example: a null statusLabel with totalEpisodes 80 gives " · 全80集".
        h.b.label.text = drama?.let { "${it.statusLabel.orEmpty()} · 全${it.totalEpisodes}集" } ?: ""
        h.b.label.visibility = if (drama != null) View.VISIBLE else View.GONE
        // The listener is set again on every bind and checks this item's drama, so a recycled
        // holder never opens a stale drama.
        h.b.root.setOnClickListener {
            if (drama != null) it.context.startActivity(DramaActivity.intent(it.context, drama.slug))
        }
    }
}
