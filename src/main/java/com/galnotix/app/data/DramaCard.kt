package com.galnotix.app.data

import com.google.gson.annotations.SerializedName

/** 列表 / 首页的剧卡片。 */
data class DramaCard(
    val id: Long,
    val slug: String,
    val title: String,
    val hook: String?,
    @SerializedName("full_title") val fullTitle: String?,
    @SerializedName("total_episodes") val totalEpisodes: Int,
    val status: String?,
    @SerializedName("status_label") val statusLabel: String?,
    @SerializedName("is_original") val isOriginal: Boolean,
    @SerializedName("is_new") val isNew: Boolean,
    @SerializedName("cover_url") val coverUrl: String?,
    val colors: List<String>?,
    val views: Long,
    val tags: List<TagRef>?,
    val urges: Long = 0L,
    val favorites: Long = 0L,   // ❤️ 收藏数
    val likes: Long = 0L,       // 👍 点赞数
    @SerializedName("latest_episode") val latestEpisode: Int? = null
)
