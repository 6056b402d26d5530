/*
 * Handles like and favorite toggles, sharing through the system chooser, and a bottom-sheet
 * comment panel. toggle writes the new mark to Prefs and reports it to the UI before the network
 * call. The server reply then overrides the state and count, or a failure rolls both back.
 * comments builds its views in code, then shows the dialog and loads page 1. Its local load and
 * submit functions share page, last and loading with the scroll callback.
 */
package com.galnotix.app.ui

import android.content.Context
import android.content.Intent
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.galnotix.app.R
import com.galnotix.app.account.Moment
import com.galnotix.app.data.Api
import com.galnotix.app.data.DramaCard
import com.galnotix.app.data.Prefs
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * 互动：点赞 / 收藏（乐观更新 + 回滚，对接 Api）。
 * 评论：底部面板，分页拉取 + 匿名提交。
 */
object Interact {

    /**
     * Compact counts: 12345 gives "1.2w", 1500 gives "1.5k" and 999 stays "999".
     */
    fun count(n: Long): String = when {
        n >= 10_000 -> "%.1fw".format(n / 10_000.0)
        n >= 1_000 -> "%.1fk".format(n / 1_000.0)
        else -> n.toString()
    }

    /** 乐观切换点赞/收藏；onResult(on, count) 驱动 UI；失败回滚并提示。 */
    fun toggle(
        ctx: Context, scope: LifecycleCoroutineScope,
        kind: String, card: DramaCard, current: Long,
        onResult: (on: Boolean, count: Long) -> Unit,
    ) {
        // Any kind other than "like" reads and writes the favorites mark.
        val key = if (kind == "like") "liked" else "favorites"
        // The previous state comes from Prefs, not from the caller, so current is only used for
        // the count.
        val was = if (kind == "like") Prefs.isLiked(card.slug) else Prefs.isFavorite(card.slug)
        val now = !was
        Prefs.setMark(key, card, now)                       // 立即本地生效
        // The optimistic count never goes below zero: unliking with current 0 shows 0, not -1.
        onResult(now, (current + if (now) 1 else -1).coerceAtLeast(0))
        if (kind == "favorite") {
            toast(ctx, if (now) "已加入「我的收藏」" else "已取消收藏")
        }
        // The nudge fires only when a favorite is added and ctx is an AppCompatActivity.
        if (kind == "favorite" && now) {
            (ctx as? AppCompatActivity)?.let { AccountNudge.fire(it, Moment.FAVORITE) }
        }
        scope.launch {
            runCatching {
                // A response with null data throws on !!, so it takes the same rollback path as a
                // network error.
                if (kind == "like") Api.service.like(card.slug, if (now) 1 else 0).data!!
                else Api.service.favorite(card.slug, if (now) 1 else 0).data!!
            }.onSuccess { onResult(it.on, it.count) }
             .onFailure { e ->
                 Prefs.setMark(key, card, was, true)   // 回滚仓库
                 // The UI gets back the original state and the caller's count, not a recomputed
                 // one.
                 onResult(was, current)
                 // HTTP 429 gets its own rate-limit message; every other error shares one retry
                 // message.
                 toast(ctx, if ((e as? HttpException)?.code() == 429) "操作太频繁，稍后再试" else "网络不稳定，请重试")
             }
        }
    }

    /** 系统分享：片名、简介与链接，交给系统挑选器。 */
    fun share(ctx: Context, card: DramaCard) {
        val url = Api.absolute("/videos/${card.slug}")
        // The hook is added after a colon only when non-null; with no hook the text is the title
        // line, a newline, then the URL.
        val text = "我在星河剧场看《${card.title}》${card.hook?.let { "：$it" } ?: ""}\n$url"
        // Any exception from starting the chooser is caught and dropped, so share never throws.
        runCatching {
            ctx.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                    "分享给朋友"
                )
            )
        }
    }

    /** 打开评论面板（slug 作用域）。episode 非空时提示语与发表的评论指向该集。 */
    fun comments(ctx: Context, scope: LifecycleCoroutineScope, slug: String, episode: Int?, onPosted: () -> Unit = {}) {
        val dlg = BottomSheetDialog(ctx)
        val pad = 16.dp(ctx)
        // The sheet height is fixed: on a 2000 px tall screen it is 1360 px.
        val sheet = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ctx.getColor(R.color.bg2))
            // 固定面板高度为屏幕高度的 68%
            layoutParams = ViewGroup.LayoutParams(
                MATCH_PARENT,
                (ctx.resources.displayMetrics.heightPixels * 0.68f).toInt()
            )
        }
        val title = TextView(ctx).apply {
            text = "评论"; gravity = Gravity.CENTER; textSize = 15f
            setTextColor(ctx.getColor(R.color.text)); setPadding(pad, 14.dp(ctx), pad, 10.dp(ctx))
        }
        val empty = TextView(ctx).apply {
            text = "加载中…"; gravity = Gravity.CENTER; setTextColor(ctx.getColor(R.color.dim))
            setPadding(pad, 40.dp(ctx), pad, 40.dp(ctx))
        }
        val adapter = CommentAdapter()
        val list = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx); this.adapter = adapter
            setPadding(pad, 0, pad, 0); clipToPadding = false
        }
        // The empty label sits over the list in the same frame; load toggles its visibility.
        val listWrap = FrameLayout(ctx).apply {
            addView(list, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(empty, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        val input = EditText(ctx).apply {
            hint = if (episode != null) "说说第 $episode 集…" else "说点什么…"
            setHintTextColor(ctx.getColor(R.color.dim)); setTextColor(ctx.getColor(R.color.text))
            textSize = 14f; maxLines = 4
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptions = EditorInfo.IME_ACTION_SEND
            setBackgroundResource(R.drawable.bg_round_card)
            setPadding(14.dp(ctx), 10.dp(ctx), 14.dp(ctx), 10.dp(ctx))
            // Input is capped at 300 characters.
            filters = arrayOf(InputFilter.LengthFilter(300))
        }
        val send = TextView(ctx).apply {
            text = "发送"; textSize = 14f
            setTextColor(ctx.getColor(R.color.on_brand))
            setBackgroundResource(R.drawable.bg_brand)
            setPadding(16.dp(ctx), 10.dp(ctx), 16.dp(ctx), 10.dp(ctx))
        }
        val inputRow = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(pad, 8.dp(ctx), pad, 12.dp(ctx))
            addView(input, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = 10.dp(ctx) })
            addView(send)
        }
        // RecyclerView 占满剩余高度；顶部标题、底部输入行，撑满整个面板
        sheet.addView(title)
        // Zero height with weight 1 gives the list whatever height the title and input row leave.
        sheet.addView(listWrap, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        sheet.addView(inputRow)
        dlg.setContentView(sheet)
        dlg.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // The sheet opens fully expanded, and skipCollapsed stops it resting at the collapsed
        // height when dragged down.
        dlg.behavior.skipCollapsed = true

        // last starts at 1, so the near-end callback cannot request page 2 until the first
        // response sets it.
        var page = 1; var last = 1; var loading = false
        fun load(p: Int) {
            // The flag drops overlapping requests, such as repeated near-end callbacks while a
            // page is in flight.
            if (loading) return; loading = true
            scope.launch {
                runCatching { Api.service.comments(slug, p) }.onSuccess { r ->
                    page = r.meta?.page ?: p; last = r.meta?.lastPage ?: p
                    // Page 1 replaces the list contents; later pages append.
                    adapter.add(r.data ?: emptyList(), append = p > 1)
                    // The header uses the server total when present, otherwise the number of
                    // loaded items.
                    title.text = "评论 ${r.meta?.total ?: adapter.itemCount}"
                    empty.text = "还没有评论，来抢沙发"
                    empty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }.onFailure { if (adapter.itemCount == 0) empty.text = "评论加载失败，请稍后重试" }
                // runCatching absorbs every failure, so this reset always runs.
                loading = false
            }
        }
        fun submit() {
            val body = input.text.toString().trim()
            if (body.isEmpty()) { toast(ctx, "请输入评论内容"); return }
            // Disabling send blocks double submits; it is re-enabled after either outcome.
            send.isEnabled = false
            scope.launch {
                // A blank saved nickname is sent as null.
                runCatching { Api.service.postComment(slug, body, Prefs.nickname.ifBlank { null }, episode).data!! }
                    .onSuccess { r ->
                        input.setText("")
                        val c = r.comment
                        // A null comment means it awaits moderation, so nothing is inserted into
                        // the list.
                        if (c != null) {                                   // 免审直出：立刻顶到列表最前
                            // A nickname is saved only when none exists yet, taken from the posted
                            // comment.
                            if (Prefs.nickname.isBlank()) Prefs.nickname = c.nickname
                            adapter.add(listOf(c), prepend = true)
                            empty.visibility = View.GONE
                            list.scrollToPosition(0)
                            toast(ctx, "评论成功")
                            onPosted()
                        } else toast(ctx, "已提交，审核通过后展示")
                    }
                    .onFailure { e ->
                        toast(ctx, if ((e as? HttpException)?.code() == 429) "评论太频繁，请 10 分钟后再试" else "发表失败，请稍后重试")
                    }
                send.isEnabled = true
            }
        }
        // Within 3 items of the end, the next page loads only while page < last.
        list.onNearEnd(3) { if (page < last) load(page + 1) }
        send.setOnClickListener { submit() }
        input.setOnEditorActionListener { _, a, _ ->
            if (a == EditorInfo.IME_ACTION_SEND) { submit(); true } else false
        }
        // Page 1 loads only after the dialog is shown.
        dlg.show(); load(1)
    }
}
