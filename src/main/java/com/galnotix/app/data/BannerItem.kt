package com.galnotix.app.data

import com.google.gson.annotations.SerializedName

/** 首页轮播条目 */
data class BannerItem(
    val title: String,
    val subtitle: String?,
    @SerializedName("image_url") val imageUrl: String?,
    val cta: String?,
    val drama: DramaCard?
)
