/*
 * Keeps comments in one mutable list. add replaces the list, appends to it or prepends to it, each
 * with its matching notify call. Each row is built in code: a 34 dp avatar, then a vertical column
 * with a meta line above the body. Binding puts the nickname's first character in the avatar. It
 * joins the nickname, episode and time label into the meta line.
 */
package com.galnotix.app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnotix.app.R
import com.galnotix.app.data.CommentItem

/**
 * 评论列表:每行是头像 + 昵称/集数/时间 + 正文,视图用代码搭建。
 */
internal class CommentAdapter : RecyclerView.Adapter<CommentAdapter.VH>() {

    private val items = mutableListOf<CommentItem>()

    /**
     * @param append 为 true 时接到末尾(加载更多)。
     * @param prepend 为 true 时插到开头,优先于 [append]。
     * 两者都为 false 时整列表替换(首次/刷新)。
     */
    fun add(list: List<CommentItem>, append: Boolean = false, prepend: Boolean = false) {
        // Prepend returns at once, so append is ignored when both are true. Existing items move
        // down by list.size.
        if (prepend) { items.addAll(0, list); notifyItemRangeInserted(0, list.size); return }
        if (append) {
            // Example: 20 items plus 10 new ones notify an insertion at 20 with count 10.
            val pos = items.size
            items.addAll(list)
            notifyItemRangeInserted(pos, list.size)
        } else {
            items.clear()
            items.addAll(list)
            // A full replace uses notifyDataSetChanged because the old and new ranges need not
            // line up.
            notifyDataSetChanged()
        }
    }

    class VH(
        val root: LinearLayout,
        val avatar: TextView,
        val meta: TextView,
        val body: TextView,
    ) : RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context
        val avatar = TextView(ctx).apply {
            gravity = Gravity.CENTER
            textSize = 14f
            setTextColor(ctx.getColor(R.color.on_brand))
            setBackgroundResource(R.drawable.bg_logo)
        }
        val meta = TextView(ctx).apply {
            textSize = 12f
            setTextColor(ctx.getColor(R.color.muted))
        }
        val body = TextView(ctx).apply {
            textSize = 14f
            setTextColor(ctx.getColor(R.color.text))
            setLineSpacing(0f, 1.25f)
        }
        val right = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(meta)
            addView(body, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = 3.dp(ctx) })
        }
        val root = LinearLayout(ctx).apply {
            setPadding(0, 10.dp(ctx), 0, 10.dp(ctx))
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // The avatar is a fixed 34 dp square with a 10 dp gap. The right column has width 0
            // and weight 1, so it takes all remaining width.
            addView(avatar, LinearLayout.LayoutParams(34.dp(ctx), 34.dp(ctx)).apply { marginEnd = 10.dp(ctx) })
            addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        return VH(root, avatar, meta, body)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val c = items[position]
        // An empty nickname, or one starting with whitespace, shows the fallback character
        // instead.
        h.avatar.text = c.nickname.take(1).ifBlank { "果" }
        // listOfNotNull drops a missing episode or time label. Example: nickname A, episode 3 and
        // no time label give "A  ·  第 3 集".
        h.meta.text = listOfNotNull(
            c.nickname,
            c.episode?.let { "第 $it 集" },
            c.timeLabel,
        ).joinToString("  ·  ")
        h.body.text = c.body
    }
}
