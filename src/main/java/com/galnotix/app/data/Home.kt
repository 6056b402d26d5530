/*
 * Home screen data parsed by Gson; every list is nullable, so any section missing from the JSON
 * arrives as null.
 */
package com.galnotix.app.data

import com.google.gson.annotations.SerializedName

data class Home(
    val banners: List<BannerItem>?,
    val promos: List<Promo>?,
    val modules: List<ModuleBlock>?,
    @SerializedName("hot_keywords") val hotKeywords: List<String>?,
    val notices: List<Notice>?,
)
