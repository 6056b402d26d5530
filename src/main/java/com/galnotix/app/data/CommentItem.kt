package com.galnotix.app.data

import com.google.gson.annotations.SerializedName

/** Yorum — avatar/açılır profil yok; nickname + zaman etiketi. */
data class CommentItem(
    val id: Long,
    val nickname: String,
    val body: String,
    val episode: Int?,
    @SerializedName("time_label") val timeLabel: String?
)
