package com.galnotix.app.data

import com.google.gson.annotations.SerializedName

/**
 * Parsed by Gson from snake_case keys. Only likes, favorites and urges are var, so counts can
 * change in place. toCard() always sets isOriginal and isNew to false because this class has no
 * such fields.
 */
data class DramaDetail(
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
    val tags: List<TagRef>?,
    val synopsis: String?,
    val progress: String?,
    @SerializedName("published_at") val publishedAt: String?,
    @SerializedName("updated_at") val updatedAt: String?,
    val episodes: List<Episode>?,
    val related: List<DramaCard>?,
    var likes: Long,
    var favorites: Long,
    var urges: Long,
) {
    // 把详情里的信息映射成 card
    fun toCard(): DramaCard = DramaCard(
        id = id, slug = slug, title = title, hook = hook, fullTitle = fullTitle,
        totalEpisodes = totalEpisodes, status = status, statusLabel = statusLabel,
        isOriginal = false, isNew = false, coverUrl = coverUrl, colors = colors,
        views = views, tags = tags,
    )
}
