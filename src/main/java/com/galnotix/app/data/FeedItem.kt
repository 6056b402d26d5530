package com.galnotix.app.data

import com.google.gson.annotations.SerializedName

/**
 * 发现页（精选推荐）瀑布流条目，每条即一部带封面的整剧。
 * 点赞/收藏/评论为可变字段，供乐观 +1/-1 使用。
 */
data class FeedItem(
    val id: Long,
    val slug: String,
    val title: String,
    val hook: String?,
    @SerializedName("full_title") val fullTitle: String?,
    @SerializedName("total_episodes") val totalEpisodes: Int,
    val status: String?,
    @SerializedName("status_label") val statusLabel: String?,
    @SerializedName("cover_url") val coverUrl: String?,
    val colors: List<String>?,
    val views: Long,
    var likes: Long,
    var favorites: Long,
    var comments: Long,
    val tags: List<TagRef>?,
    val synopsis: String?,
    val episode: FeedEpisode?,
) {
    /**
     * 投影成短剧卡，瀑布流卡片复用短剧卡的渲染。
     */
    fun toCard(): DramaCard = DramaCard(
        id,
        slug,
        title,
        hook,
        fullTitle,
        totalEpisodes,
        status,
        statusLabel,
        false,
        false,
        coverUrl,
        colors,
        views,
        tags,
    )
}
