/*
 * Lays out views in a grid by stacking horizontal row LinearLayouts inside one vertical
 * LinearLayout. Each add call appends to the current row or opens a new row once that row holds
 * cols cells.
 */
package com.galnotix.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout

/** 格子布局：按 cols 列逐行排放，每格居中放一个固定尺寸的 view */
class GridLayoutBox(val ctx: Context, val cols: Int) {
    val view: LinearLayout
    private var line: LinearLayout? = null
    init { view = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL
        setPadding(dp(18, ctx), dp(14, ctx), dp(18, ctx), 0) } }
    fun add(v: View, sizeDp: Int) {
        var l = line
        // With cols=4, the fifth add opens a second row; a short last row splits its width among
        // fewer cells, because every cell has weight 1.
        if (l == null || l.childCount >= cols) {
            l = LinearLayout(ctx); view.addView(l, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); line = l
        }
        // 包一层 FrameLayout 居中——直接放进 LinearLayout 会贴左上
        val box = FrameLayout(ctx)
        box.addView(v, FrameLayout.LayoutParams(dp(sizeDp, ctx), dp(sizeDp, ctx), Gravity.CENTER))
        // A width of 0 with weight 1 splits the row width evenly among the row's cells.
        l.addView(box, LinearLayout.LayoutParams(0, dp(sizeDp + 14, ctx), 1f))   // 格高比内容多 14dp
    }
}
