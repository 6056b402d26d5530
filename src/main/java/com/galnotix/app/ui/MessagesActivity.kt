/*
 * Shows announcements and news fetched from the server as tappable cards inside one scrolling
 * vertical container. Every screen state is drawn into that container. load first shows a
 * placeholder, then fetches news and home notices. It then shows an empty message, a list of
 * cards, or a tappable retry text. Tapping a news card fetches its body into a dialog, and tapping
 * a notice opens its link.
 */
package com.galnotix.app.ui

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.galnotix.app.R
import com.galnotix.app.data.Api
import com.galnotix.app.data.Prefs
import kotlinx.coroutines.launch

class MessagesActivity : AppCompatActivity() {
    /**
     * The single container that every state writes into: tip and load clear it first, while card
     * only appends.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16, context), dp(8, context), dp(16, context), dp(24, context)) }
        page("系统消息", content = ScrollView(this).apply { addView(box) })
        load()
    }

    /**
     * Replaces everything with one centered text, so afterwards that text view is child 0, which
     * the failure handler relies on to attach its retry click.
     */
    private fun tip(t: String) {
        box.removeAllViews()
        box.addView(TextView(this).apply { text = t; gravity = Gravity.CENTER; setTextColor(getColor(R.color.muted)); setPadding(0, dp(160, context), 0, 0) },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    private fun load() {
        tip("加载中…")
        lifecycleScope.launch {
            // Both requests run one after another inside runCatching, so if either throws, no
            // partial list is shown and the retry text appears instead; null data become empty
            // lists.
            runCatching {
                val news = Api.service.news().data.orEmpty()
                val notices = Api.service.home().data?.notices.orEmpty()
                news to notices
            }.onSuccess { (news, notices) ->
                if (news.isEmpty() && notices.isEmpty()) {
                    tip("暂无系统消息\n新的公告和通知会显示在这里")
                } else {
                    box.removeAllViews()
                    // Notices are listed above news; a tap does nothing when the url is null,
                    // blank or "#".
                    notices.forEach { card("📢 公告", it.title, null) { it.url?.takeIf { u -> u.isNotBlank() && u != "#" }?.let { u -> openLink(u) } } }
                    // take(10) keeps the first ten characters of the timestamp, and shorter
                    // strings stay whole.
                    news.forEach { card(it.title, it.excerpt.orEmpty(), it.publishedAt?.take(10)) { detail(it.slug, it.title) } }
                    // Only the newest news slug is stored; when news is empty but notices exist,
                    // Prefs is left unchanged.
                    news.firstOrNull()?.let { Prefs.readMessage = it.slug }
                }
            }.onFailure { tip("加载失败，点这里重试"); box.getChildAt(0)?.setOnClickListener { load() } }
        }
    }

    /**
     * The title is always shown, the body only when not blank, and the date only when not null.
     */
    private fun card(title: String, body: String, date: String?, onClick: () -> Unit) {
        box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundResource(R.drawable.bg_round_card)
            setPadding(dp(16, context), dp(14, context), dp(16, context), dp(14, context))
            setOnClickListener { onClick() }
            addView(TextView(context).apply { text = title; textSize = 15f; paint.isFakeBoldText = true; setTextColor(getColor(R.color.text)) })
            if (body.isNotBlank()) addView(TextView(context).apply { text = body; textSize = 13f; setTextColor(getColor(R.color.muted)); setLineSpacing(0f, 1.25f); setPadding(0, dp(6, context), 0, 0) })
            if (date != null) addView(TextView(context).apply { text = date; textSize = 11f; setTextColor(getColor(R.color.dim)); setPadding(0, dp(8, context), 0, 0) })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10, this@MessagesActivity) })
    }

    private fun detail(slug: String, title: String) {
        lifecycleScope.launch {
            // The !! turns a null payload into an exception, so it ends in the toast rather than
            // an empty dialog.
            runCatching { Api.service.newsDetail(slug).data!! }.onSuccess {
                MaterialAlertDialogBuilder(this@MessagesActivity).setTitle(title)
                    .setMessage(HtmlCompat.fromHtml(it.body.orEmpty().replace("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim())
                    .setPositiveButton("知道了", null).show()
            }.onFailure { toast("加载失败，请稍后重试") }
        }
    }
}
