/*
 * Draws a built-in avatar as an emoji on a gradient background, choosing one entry of a fixed list
 * by index.
 */
package com.galnotix.app.ui

import android.view.Gravity
import android.widget.TextView

/**
 * 默认头像:emoji 本身就是图,放在渐变圆底上,不需要资源文件。
 */
object Avatars {

    /** emoji 头像及其渐变色,每条渐变不同。 */
    private val list: List<Pair<String, List<String>>> = listOf(
        "\uD83C\uDF4A" to listOf("#FF6A3D", "#FFB347"),
        "\uD83C\uDF43" to listOf("#1F8A70", "#7BD389"),
        "\uD83D\uDC31" to listOf("#6C4AB6", "#B9A2F5"),
        "\uD83C\uDF19" to listOf("#1E3A8A", "#6C9BFF"),
        "\u2B50" to listOf("#8A5A00", "#FFC53D"),
        "\uD83C\uDF7F" to listOf("#B3261E", "#FF8A80"),
        "\uD83C\uDFAC" to listOf("#2A2A37", "#6C6C80"),
        "\uD83D\uDC3C" to listOf("#37474F", "#B0BEC5"),
    )

    val size: Int get() = list.size

    /** 把第 [i] 个(越界夹紧)头像画到 [v],[sizeDp] 是直径。 */
    fun bind(v: TextView, i: Int, sizeDp: Int) {
        // An out-of-range index is clamped: -3 gives the first entry and 99 gives the last.
        val (char, colors) = list[i.coerceIn(0, list.lastIndex)]
        v.text = char
        v.gravity = Gravity.CENTER
        // The text size is 46% of the diameter, e.g. 40 dp gives 18.4.
        v.textSize = sizeDp * 0.46f
        v.background = gradientOf(colors, sizeDp.dp(v.context) / 2f)
    }
}
