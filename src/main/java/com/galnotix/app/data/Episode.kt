/*
 * One episode entry; Gson reads the snake_case video_url key into videoUrl.
 */
package com.galnotix.app.data

import com.google.gson.annotations.SerializedName

data class Episode(
    val number: Int,
    val title: String?,
    val duration: Int,
    @SerializedName("video_url") val videoUrl: String?,
)
