package com.galnotix.app.data

import com.google.gson.annotations.SerializedName

/** 评论：没有头像和资料弹窗，只有昵称和时间标签。 */
data class CommentItem(
    val id: Long,
    val nickname: String,
    val body: String,
    val episode: Int?,
    @SerializedName("time_label") val timeLabel: String?
)
