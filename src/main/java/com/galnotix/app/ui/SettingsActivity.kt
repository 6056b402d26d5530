/*
 * Builds the settings screen in code as a vertical stack of titled cards inside a scroll view.
 * Each row and switch reads its current value from Prefs or Stats when it is drawn. build()
 * empties the shared column and redraws every section. For that reason, actions that change a
 * stored value (confirm dialogs, avatar, nickname, speed, server address, cache clearing) end by
 * calling it, so the rows refresh. section() creates a card, base() appends one row container with
 * a divider, and row() and switch() fill it. Cache sizing, cache deletion and network checks run
 * on Dispatchers.IO inside lifecycleScope, and their results are written to views back on the main
 * thread.
 */
package com.galnotix.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.galnotix.app.BuildConfig
import com.galnotix.app.R
import com.galnotix.app.data.Api
import com.galnotix.app.data.Prefs
import com.galnotix.app.data.Video
import com.galnotix.app.stats.DeleteResult
import com.galnotix.app.stats.Stats
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置：个人资料、播放、存储、推荐、统计、应用、帮助。
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Column that holds every section header and card; it is assigned in onCreate and cleared by
     * each build(), so it must exist before build() runs.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                dp(16, this@SettingsActivity), dp(4, this@SettingsActivity),
                dp(16, this@SettingsActivity), dp(28, this@SettingsActivity)
            )
        }
        page("设置", content = ScrollView(this).apply { addView(box) })
        // build() runs after the column is created and placed, so the first draw fills it.
        build()
    }

    fun build() {
        // Clearing first keeps repeated calls from stacking duplicate sections, and every rebuild
        // rereads the stored values.
        box.removeAllViews()
        // ── 个人资料 ───────────────────────────────────────────
        section("个人资料", "只保存在这台手机上") { bodyBox ->
            val avatarView = TextView(this).apply { Avatars.bind(this, Prefs.avatar, 40) }
            // Passing a right view makes row() show the avatar in a 40dp square instead of a text
            // value.
            row(bodyBox, "头像", right = avatarView) { pickAvatar() }
            row(bodyBox, "昵称", Prefs.nickname.ifBlank { "未设置" }) { editNickname() }
        }

        // ── 播放 ───────────────────────────────────────────────
        section("播放", "更合你的观看习惯") { c ->
            switch(c, "自动连播", "一集播完自动播下一集", Prefs.autoNext) { Prefs.autoNext = it }
            switch(c, "续播", "从上次看到的位置继续", Prefs.resumePlay) { Prefs.resumePlay = it }
            row(c, "默认倍速",
                if (Prefs.defaultSpeed == 1f) "正常" else "${ImmersiveLayer.trim(Prefs.defaultSpeed)}x"
            ) { pickSpeed() }
            // Only this switch rebuilds, because toggling it adds or removes the Wi-Fi-only row
            // beneath it; the other switches already display their own new state.
            switch(c, "提前缓存下一部", "上滑马上有画面",
                Prefs.preloadNext) { Prefs.preloadNext = it; build() }
            if (Prefs.preloadNext) {
                switch(c, "仅 Wi-Fi 提前缓存", "用流量时不提前下载",
                    Prefs.preloadWifiOnly) { Prefs.preloadWifiOnly = it }
            }
        }

        // ── 存储 ───────────────────────────────────────────────
        section("存储与记录") { c ->
            val sizeView = row(c, "清理缓存", "计算中…") { clearCache() }
            // 在后台算缓存大小，算完再填到这一行
            lifecycleScope.launch {
                // cacheSize adds the video cache bytes to the length of every regular file under
                // Glide's photo cache directory, using 0 when that directory is null; the row
                // shows 计算中… until this coroutine resumes on the main thread.
                val bytes = withContext(Dispatchers.IO) { cacheSize() }
                sizeView.text = human(bytes)
            }

            // The count is read at build time; confirm() rebuilds after clearing, so it then shows
            // 0 条.
            row(c, "清空观看历史", "${Prefs.watchHistory().size} 条") {
                confirm("清空全部观看历史？", "清空后无法恢复，收藏和点赞不受影响。") { Prefs.clearWatch() }
            }
            row(c, "清空搜索记录", "${Prefs.searchHistory().size} 条") {
                confirm("清空全部搜索记录？", "清空后无法恢复。") { Prefs.clearSearch() }
            }
        }

        // ── 推荐 ───────────────────────────────────────────────
        section("推荐") { c ->
            row(c, "重置推荐记录", "已看过 ${Prefs.seenCount()} 部") {
                confirm(
                    "重置推荐记录？",
                    "看过的短剧会重新出现在推荐页。观看历史、收藏和点赞不受影响。",
                    "重置",
                ) { Prefs.clearSeen() }
            }
        }

        // ── 统计 ───────────────────────────────────────────────
        if (Stats.available) {
            // A non-null note replaces the default hint beside the section title.
            val note = Stats.deleteNote()
            section("使用统计", note ?: "随机编号，不含手机硬件信息") { c ->
                switch(c, "参与使用统计", "用于改进选剧和播放，关闭后不再收集",
                    Stats.userOn) { Stats.userOn = it }
                row(c, "重置统计编号") {
                    confirm(
                        "重置统计编号？",
                        "之后的统计换用新编号，和以前的记录不再关联；还没发送的会清空。",
                        "重置",
                    ) { Stats.reset() }
                }
                row(c, "删除我的统计数据") { deleteStats() }
            }
        }

        // ── 应用 ───────────────────────────────────────────────
        section("应用") { c ->
            row(c, "版本更新", "V${BuildConfig.VERSION_NAME}") { checkUpdate(this@SettingsActivity) }
            row(c, "网络诊断", "打不开时点这里") { diagnose() }
            // Shows 默认 only while the stored base equals the build default exactly as a string;
            // any other text, even one differing only by a trailing slash, shows 已修改.
            row(c, "服务器地址",
                if (Prefs.apiBase == BuildConfig.DEFAULT_API_BASE) "默认" else "已修改") { editServer() }
        }

        // ── 帮助与说明 ─────────────────────────────────────────
        section("帮助与说明") { c ->
            row(c, "常见问题") { openWeb("/faq") }
            row(c, "联络我们") { openWeb("/contact") }
            row(c, "隐私政策") { openWeb("/privacy") }
            row(c, "使用者条款") { openWeb("/terms") }
        }
    }

    /** 一组：标题 + 一张卡片 */
    private fun section(title: String, hint: String? = null, fill: (LinearLayout) -> Unit) {
        box.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4, context), dp(18, context), dp(4, context), dp(8, context))
            addView(TextView(this@SettingsActivity).apply {
                text = title
                textSize = 14f
                paint.isFakeBoldText = true
                setTextColor(getColor(R.color.text))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The title takes all spare width with weight 1, which pushes the optional hint to the
            // right edge.
            if (hint != null) addView(TextView(this@SettingsActivity).apply {
                text = hint
                textSize = 11f
                setTextColor(getColor(R.color.dim))
            })
        })
        box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_round_card)
            // fill receives the card itself, so the caller's rows appear in this card in call
            // order.
            fill(this)
        })
    }

    /** 卡片里一行的底座：不是第一行时先加一条分隔线 */
    private fun base(card: LinearLayout): LinearLayout {
        // A divider is added only when the card already has a child, so the first row has none and
        // the second yields row, divider, row. It is 1 pixel high and inset 16dp, matching the
        // row's start padding.
        if (card.childCount > 0) card.addView(View(this).apply {
            setBackgroundColor(getColor(R.color.line))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
            .apply { marginStart = dp(16, this@SettingsActivity) })

        // The new row is attached to the card here and returned, so callers only add their own
        // children.
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(54, context)
            setPadding(dp(16, context), dp(8, context), dp(14, context), dp(8, context))
            card.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /** 卡片里的一行 */
    private fun row(
        card: LinearLayout, label: String, value: String = "",
        right: View? = null, onClick: () -> Unit,
    ): TextView {
        // Created before the row so it can be returned; when a right view is given, it is never
        // attached and setting its text shows nothing.
        val valueView = TextView(this).apply {
            text = value
            textSize = 13f
            maxLines = 1
            setTextColor(getColor(R.color.muted))
        }
        base(card).apply {
            setBackgroundResource(android.R.drawable.list_selector_background)
            isClickable = true
            setOnClickListener { onClick() }
            addView(TextView(this@SettingsActivity).apply {
                text = label
                textSize = 15f
                setTextColor(getColor(R.color.text))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (right != null) addView(right,
                LinearLayout.LayoutParams(dp(40, this@SettingsActivity), dp(40, this@SettingsActivity)))
            else addView(valueView)
            addView(TextView(this@SettingsActivity).apply {
                text = "›"
                textSize = 20f
                setTextColor(getColor(R.color.dim))
                setPadding(dp(10, context), 0, 0, dp(2, context))
            })
        }
        // Callers that learn the value later, like the cache size, keep this reference to fill it
        // in.
        return valueView
    }

    /** 卡片里的开关行 */
    private fun switch(
        card: LinearLayout, label: String, hint: String, on: Boolean,
        set: (Boolean) -> Unit,
    ) {
        base(card).apply {
            addView(LinearLayout(this@SettingsActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@SettingsActivity).apply {
                    text = label
                    textSize = 15f
                    setTextColor(getColor(R.color.text))
                })
                addView(TextView(this@SettingsActivity).apply {
                    text = hint
                    textSize = 11f
                    setTextColor(getColor(R.color.dim))
                })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(MaterialSwitch(this@SettingsActivity).apply {
                isChecked = on
                contentDescription = label
                setOnCheckedChangeListener { _, v -> set(v) }
            })
            // Relies on the MaterialSwitch staying the last child of this row; a click anywhere on
            // the row toggles it, which reaches set through the checked-change listener, so set
            // runs once per change.
            setOnClickListener { (getChildAt(childCount - 1) as MaterialSwitch).toggle() }
        }
    }

    /** 二次确认 */
    private fun confirm(title: String, msg: String, ok: String = "清空", go: () -> Unit) {
        MaterialAlertDialogBuilder(this)
            .setTitle(title).setMessage(msg)
            .setPositiveButton(ok) { _, _ ->
                go()
                // The toast text comes from the button label, so the default gives 已清空 and 重置
                // gives 已重置.
                toast("已$ok")
                build()
            }
            .setNegativeButton("取消", null).show()
    }

    // ── 头像 ───────────────────────────────────────────────────

    private fun pickAvatar() {
        val grid = GridLayoutBox(this, 4)
        // The dialog is created before the grid is filled so each avatar's click listener can
        // dismiss it.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("选择头像").setView(grid.view)
            .setNegativeButton("取消", null).create()
        // Indices run from 0 to Avatars.size - 1; the index is what gets stored, while the
        // description numbers them from 1.
        for (i in 0 until Avatars.size) {
            grid.add(TextView(this).apply {
                Avatars.bind(this, i, 56)
                contentDescription = "头像 ${i + 1}"
                setOnClickListener { Prefs.avatar = i; dialog.dismiss(); build() }
            }, 56)
        }
        dialog.show()
    }

    private fun editNickname() {
        val input = EditText(this).apply {
            setText(Prefs.nickname)
            hint = "最多 20 个字"
            // Input is capped at 20 Char values, so longer pasted text is cut.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
            // Moves the cursor to the end of the existing nickname.
            setSelection(text.length)
            setSingleLine(true)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("昵称").setMessage("评论时会用这个名字")
            .setView(FrameLayout(this).apply {
                setPadding(dp(22, context), dp(6, context), dp(22, context), 0)
                addView(input)
            })
            .setPositiveButton("保存") { _, _ ->
                Prefs.nickname = input.text.toString()
                // A blank saved nickname makes the row fall back to 未设置 after the rebuild.
                build()
            }
            .setNegativeButton("取消", null).show()
    }

    // ── 默认倍速 ───────────────────────────────────────────────

    private fun pickSpeed() {
        val speeds = floatArrayOf(0.75f, 1f, 1.25f, 1.5f, 2f)
        // Labels come from the same array as the stored values: 1f shows 正常 and the others show
        // the trimmed number plus x. indexOfFirst gives -1 when the stored speed is none of the
        // five, and then no item starts checked.
        MaterialAlertDialogBuilder(this)
            .setTitle("默认倍速")
            .setSingleChoiceItems(
                speeds.map { if (it == 1f) "正常" else "${ImmersiveLayer.trim(it)}x" }.toTypedArray(),
                speeds.indexOfFirst { it == Prefs.defaultSpeed }
            ) { dialog, i ->
                Prefs.defaultSpeed = speeds[i]
                dialog.dismiss()
                // Picking an item saves it and closes the dialog immediately, with no OK button;
                // the rebuild updates the 默认倍速 value.
                build()
            }
            .show()
    }

    // ── 缓存 ───────────────────────────────────────────────────

    private fun imageDir() = Glide.getPhotoCacheDir(this)

    /** 缓存总占用：视频缓存加上图片缓存目录里的文件。 */
    fun cacheSize(): Long = Video.cacheBytes(this) +
            (imageDir()?.walkBottomUp()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L)

    /** 字节数转成 GB / MB / KB */
    fun human(n: Long): String = when {
        // Thresholds are 1 shl 30 = 1,073,741,824 and 1 shl 20 = 1,048,576 bytes. For example,
        // 1,572,864 bytes falls between them and gives 1.5 MB.
        n >= 1 shl 30 -> "%.2f GB".format(n / (1024.0 * 1024 * 1024))
        // Below 1 MB the KB figure uses integer division, so 1,500 bytes shows 1 KB and anything
        // under 1024 shows 0 KB.
        n >= 1 shl 20 -> "%.1f MB".format(n / (1024.0 * 1024))
        else -> "${n / 1024} KB"
    }

    private fun clearCache() {
        MaterialAlertDialogBuilder(this)
            .setTitle("清理缓存？")
            .setMessage("会删除已缓存的视频片段和封面图。观看历史、收藏和点赞会保留。")
            .setPositiveButton("清理") { _, _ ->
                // Glide 的内存缓存在主线程清；磁盘缓存和视频缓存在后台删
                val glide = Glide.get(this)
                glide.clearMemory()
                // The toast and build() run back on the main thread only after both
                // deletions have returned.
                lifecycleScope.launch {
                    // The video cache is deleted before Glide's disk cache. If either call throws,
                    // the coroutine ends before the toast and rebuild.
                    withContext(Dispatchers.IO) {
                        Video.clearCache(this@SettingsActivity)
                        glide.clearDiskCache()
                    }
                    toast("缓存已清理")
                    build()
                }
            }
            .setNegativeButton("取消", null).show()
    }

    // ── 统计 ───────────────────────────────────────────────────

    /**
     * 删除"我的统计数据"：清空本机未发送的统计，并请求服务器删除这个编号的明细。
     */
    private fun deleteStats() {
        MaterialAlertDialogBuilder(this)
            .setTitle("删除我的统计数据？")
            .setMessage(
                "会清空手机里未发送的统计，并请求服务器删除这个编号的全部明细，删除后无法恢复。" +
                "已经合计成每日总数的匿名数字不含编号，不受影响。\n\n" +
                "观看历史、收藏和点赞不受影响。之后的统计换用新编号；不想再被统计，" +
                "请关闭上面的开关。"
            )
            .setPositiveButton("删除") { _, _ ->
                // 用应用上下文，页面关掉后结果提示也能显示
                val app = applicationContext
                // The when is exhaustive over the three DeleteResult values, so a new constant
                // stops this from compiling until it gets a message.
                Stats.deleteMine { result ->
                    val msg = when (result) {
                        DeleteResult.DONE -> "统计数据已删除"
                        DeleteResult.WAITING -> "本机的已清空；服务器还没有删除，之后会自动重试"
                        DeleteResult.REFUSED -> "本机的已清空、编号已更换；服务器拒绝了删除请求，旧明细没有删除，180 天后到期清除"
                    }
                    app.toast(msg)
                }
            }
            .setNegativeButton("取消", null).show()
    }

    // ── 诊断 ───────────────────────────────────────────────────

    /** 逐项检查网络，把结果列给用户看 */
    private fun diagnose() {
        // Starts at 检测中… and is replaced by the whole accumulated list after each check; it is
        // selectable so parts can be copied by hand.
        val log = TextView(this).apply {
            text = "检测中…"; textSize = 14f
            setTextColor(getColor(R.color.text))
            setLineSpacing(0f, 1.4f)
            setPadding(dp(24, context), dp(10, context), dp(24, context), 0)
            setTextIsSelectable(true)
        }
        // Shown before the checks start, so results appear as each step finishes; 复制结果 copies
        // whatever the log holds at that moment.
        MaterialAlertDialogBuilder(this)
            .setTitle("网络诊断").setView(log)
            .setPositiveButton("关闭", null)
            .setNeutralButton("复制结果") { _, _ ->
                getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("网络诊断", log.text))
                toast("已复制")
            }
            .show()

        lifecycleScope.launch {
            // An address with no parsable host leaves an empty string, which is still used for the
            // checks below.
            val host = Uri.parse(Prefs.apiBase).host.orEmpty()
            val lines = mutableListOf("版本：${BuildConfig.VERSION_NAME}", "服务器：$host")
            // 依次执行一项检查，记下耗时或失败原因并刷新结果
            suspend fun step(name: String, block: suspend () -> String) {
                // Elapsed time covers the switch to IO and the block, in wall-clock milliseconds.
                val t = System.currentTimeMillis()
                // runCatching turns any exception into a ❌ line that shows only its simple class
                // name, and the next step still runs. The checks run in order: name lookup, then
                // the version endpoint, then one video request.
                runCatching { withContext(Dispatchers.IO) { block() } }
                    .onSuccess { lines += "✅ $name：${it}（${System.currentTimeMillis() - t} 毫秒）" }
                    .onFailure { lines += "❌ $name：失败（${it.javaClass.simpleName}）" }
                log.text = lines.joinToString("\n")
            }
            step("域名解析") { InetAddress.getByName(host); "正常" }
            step("接口") { Api.service.version(); "正常" }
            step("视频") {
                // 从信息流取一条视频地址来测试
                val url = Api.absolute(Api.service.feed(1, 1, 3).data?.firstOrNull()?.episode?.videoUrl)
                    ?: error("无视频")
                // When the feed yields no usable URL, error("无视频") throws IllegalStateException,
                // and that class name is what the line shows. Connect and read timeouts are 10,000
                // ms each.
                val conn = (URL(url).openConnection() as HttpURLConnection)
                    .apply { connectTimeout = 10000; readTimeout = 10000 }
                // Reading responseCode performs the request. Any status other than 200, such as
                // 404, throws IllegalStateException and marks the step failed. The connection is
                // closed either way.
                try {
                    // 不是 200 就算失败，把状态码带出来
                    if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
                } finally { conn.disconnect() }
                "正常"
            }
        }
    }

    // ── 服务器地址 ─────────────────────────────────────────────

    private fun editServer() {
        val input = EditText(this).apply {
            setText(Prefs.apiBase)
            // The URI input type only changes the keyboard; the saved text is just trimmed and
            // checked for a scheme.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setSelection(text.length)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("服务器地址").setMessage("一般不用改。改错后点「恢复默认」。")
            .setView(FrameLayout(this).apply {
                setPadding(dp(22, context), dp(6, context), dp(22, context), 0)
                addView(input)
            })
            .setPositiveButton("保存") { _, _ ->
                val v = input.text.toString().trim()
                if (!v.startsWith("http://") && !v.startsWith("https://")) {
                    toast("地址需以 http:// 或 https:// 开头")
                    return@setPositiveButton
                }
                Prefs.apiBase = v
                toast("已保存，返回剧场下拉刷新")
                build()
            }
            .setNeutralButton("恢复默认") { _, _ ->
                Prefs.apiBase = BuildConfig.DEFAULT_API_BASE
                // Restoring the build default makes the server row show 默认 again after the
                // rebuild.
                build()
            }
            .setNegativeButton("取消", null).show()
    }
}
