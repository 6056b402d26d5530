/*
 * News list entry; Gson fills publishedAt from the JSON key published_at.
 */
package com.galnotix.app.data

import com.google.gson.annotations.SerializedName

data class NewsItem(
    val slug: String,
    val title: String,
    val excerpt: String?,
    @SerializedName("published_at") val publishedAt: String?
)
