/*
 * Shows the "mine" tab: a profile row, three counters, a horizontal strip of recently watched
 * dramas and a menu built in code, all read from local `Prefs` and `Account` state. `render()`
 * redraws everything and is called on view creation, on every resume, whenever the fragment is
 * un-hidden, and after an account refresh. `render()` also rebuilds the `watch` map, which the
 * adapter's subline lambda reads when it binds cards. `binding` is cleared in `onDestroyView`, so
 * coroutines check it before touching any view.
 */
package com.galnotix.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.galnotix.app.BuildConfig
import com.galnotix.app.R
import com.galnotix.app.account.Account
import com.galnotix.app.data.Api
import com.galnotix.app.data.Prefs
import com.galnotix.app.databinding.FragmentMineBinding
import kotlinx.coroutines.launch

/**
 * 我的页：资料行、三条指标、观看记录和菜单。
 */
class MineFragment : Fragment() {

    private var binding: FragmentMineBinding? = null
    /**
     * Throws if used after `onDestroyView`, so asynchronous code must check `binding` for null
     * first.
     */
    private val b get() = binding!!

    /** 按 slug 索引的本地观看记录，用来给卡片显示进度。 */
    private var watch: Map<String, Prefs.Watch> = emptyMap()
    /**
     * The subline lambda reads `watch` when a card is bound, not when the adapter is built, so it
     * always sees the map from the latest `render()`.
     */
    private val recent = DramaAdapter(
        112,
        subline = { MyContentActivity.progressText(watch[it.slug]) },
        onClick = { startActivity(DramaActivity.intent(requireContext(), it.slug)) },
    )

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        binding = FragmentMineBinding.inflate(i, c, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        b.history.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        b.history.adapter = recent

        // 资料行和设置入口都拉起设置页。
        val goSettings = View.OnClickListener { startActivity(Intent(ctx, SettingsActivity::class.java)) }
        b.goSettings.setOnClickListener(goSettings)
        b.profile.setOnClickListener(goSettings)

        b.goMessages.setOnClickListener { startActivity(Intent(ctx, MessagesActivity::class.java)) }

        b.goHistory.setOnClickListener { content("history") }
        b.goFav.setOnClickListener { content("favorites") }
        b.goLiked.setOnClickListener { content("liked") }
        b.moreHistory.setOnClickListener { content("history") }

        render()
    }

    private fun content(key: String) = startActivity(MyContentActivity.intent(requireContext(), key))

    /**
     * A fragment shown or hidden through a transaction gets no `onResume`, so this callback
     * refreshes it when it becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) { if (!hidden) render() }

    override fun onResume() {
        super.onResume()
        render()
        checkMessages()
        // 账号入口还没开时刷新一次，开了就重画菜单。
        viewLifecycleOwner.lifecycleScope.launch {
            // Once the account entry is open, no refresh is made. Otherwise the menu is redrawn
            // only if the view still exists and the refresh opened the entry.
            if (Account.open) return@launch
            Account.refresh()
            if (binding != null && Account.open) render()
        }
    }

    private fun render() {
        val history = Prefs.watchHistory()
        // `associateBy` keeps the last entry when two records share a slug.
        watch = history.associateBy { it.card.slug }

        buildMenu()
        b.accountHint.text =
            if (Account.signedIn) "${Account.email} · 记录只保存在这台手机"
            else "无需登录，记录只保存在这台手机"
        Avatars.bind(b.avatar, Prefs.avatar, 58)
        b.nickname.text = Prefs.nickname.ifBlank { "青果影迷" }

        b.goHistory.text = "${history.size}\n观看历史"
        b.goFav.text = "${Prefs.favorites().size}\n我的收藏"
        b.goLiked.text = "${Prefs.liked().size}\n我的点赞"

        // The strip shows at most the first 12 records, while the counter above uses the full
        // history size.
        recent.submit(history.take(12).map { it.card })
        val has = history.isNotEmpty()
        b.history.visibility = if (has) View.VISIBLE else View.GONE
        b.moreHistory.visibility = if (has) View.VISIBLE else View.GONE
        b.historyEmpty.visibility = if (has) View.GONE else View.VISIBLE
    }

    /** 取最新一条消息的 slug，和已读的比较决定是否显示红点。 */
    private fun checkMessages() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Any network or parsing failure, or an empty list, yields null, which hides the dot.
            // For example, if the newest slug is "a" and `Prefs.readMessage` is "a", the dot is
            // hidden.
            val newest = runCatching { Api.service.news().data?.firstOrNull()?.slug }.getOrNull()
            if (binding == null) return@launch
            b.messageDot.visibility =
                if (newest == null || newest == Prefs.readMessage) View.GONE else View.VISIBLE
        }
    }

    /** 按账号状态重建菜单。 */
    private fun buildMenu() {
        // Clearing the menu first stops repeated renders from stacking duplicate rows. It also
        // lets `item()` see a child count of zero for the first row, so that row gets no divider.
        b.menu.removeAllViews()
        val ctx = requireContext()

        // A signed-in account takes precedence over an open sign-up entry. When neither applies,
        // no account row is added.
        if (Account.signedIn) item("邮箱账号", Account.email) {
            startActivity(Intent(ctx, AccountActivity::class.java))
        } else if (Account.open) {
            item("邮箱注册", "有邀请码在这里填") { startActivity(Intent(ctx, AccountActivity::class.java)) }
        }

        item("分享青果给朋友") {
            val link = Api.absolute("/download")
            // A failure to start the chooser is swallowed, so the tap simply does nothing.
            runCatching {
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, "我在用青果短剧追剧，下载地址：$link"),
                        "分享给朋友",
                    )
                )
            }
        }
        item("品牌官网") { openWeb(ctx, "/") }
        item("回家的路", "保存备用入口") { openWeb(ctx, "/way-home") }
        item("帮助与反馈") { openWeb(ctx, "/contact") }
        // When the host activity is not an `AppCompatActivity`, the cast yields null and the tap
        // does nothing.
        item("检查更新", "V${BuildConfig.VERSION_NAME}") { (activity as? AppCompatActivity)?.checkUpdate() }
        item("设置") { startActivity(Intent(ctx, SettingsActivity::class.java)) }
    }

    /**
     * Appends one menu row to `b.menu`, preceded by a divider unless the menu is still empty. The
     * title takes all the free width through weight 1, then come the optional value and a trailing
     * arrow. With the default `value`, the middle text view stays empty.
     */
    private fun item(title: String, value: String = "", onClick: () -> Unit) {
        val ctx = requireContext()
        // 行间一根 1 像素的分隔线。
        if (b.menu.childCount > 0) {
            val divider = View(ctx).apply { setBackgroundColor(ctx.getColor(R.color.line)) }
            b.menu.addView(divider, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1).apply { marginStart = dp(18, ctx) })
        }
        val row = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(52, ctx)
            setPadding(dp(18, ctx), 0, dp(14, ctx), 0)
            setBackgroundResource(android.R.drawable.list_selector_background)
            setOnClickListener { onClick() }
        }
        row.addView(TextView(ctx).apply {
            text = title; textSize = 15f; setTextColor(ctx.getColor(R.color.text))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(TextView(ctx).apply {
            text = value; textSize = 12f; setTextColor(ctx.getColor(R.color.dim))
        })
        row.addView(TextView(ctx).apply {
            text = "›"; textSize = 20f; setTextColor(ctx.getColor(R.color.dim))
            setPadding(dp(10, ctx), 0, 0, dp(2, ctx))
        })
        b.menu.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Drops the binding so the fragment, which can outlive its view, does not keep the old view
     * hierarchy alive.
     */
    override fun onDestroyView() { super.onDestroyView(); binding = null }
}
