/*
 * Episode fields plus nullable width and height, with video_url read by Gson into videoUrl.
 */
package com.galnotix.app.data

import com.google.gson.annotations.SerializedName

data class FeedEpisode(
    val number: Int,
    val title: String?,
    val duration: Int,
    val width: Int?,
    val height: Int?,
    @SerializedName("video_url") val videoUrl: String?,
)
