/*
 * Helpers the screens share: dp conversion, toasts, gradient placeholders under Glide covers, link
 * opening, the update check, and list and chip behaviour. page() builds a column with a bar above
 * the content and makes it the content view. It then turns on edge-to-edge drawing, locks phones
 * to portrait and pads the root by the system bars. Most extensions also have a plain-function
 * twin under @JvmName.
 */
package com.galnotix.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galnotix.app.BuildConfig
import com.galnotix.app.R
import com.galnotix.app.data.Api
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

/** 底部 tab 被再次点中时的回调（回顶或刷新）。 */
interface Reselectable {
    fun onReselect()
}

/** dp 转整像素。 */
fun Int.dp(ctx: Context): Int = (this * ctx.resources.displayMetrics.density + 0.5f).toInt()
@JvmName("dpOf") fun dp(v: Int, ctx: Context): Int = v.dp(ctx)

fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
@JvmName("toastOf") fun toast(ctx: Context, msg: String) = ctx.toast(msg)

/** 颜色串做成的圆角渐变；取不到颜色时用深灰渐变。 */
fun gradientOf(colors: List<String>?, radius: Number): GradientDrawable {
    // Bad colour strings are dropped one by one. A null, empty or wholly bad list falls back to
    // two dark greys.
    val parsed = colors.orEmpty().mapNotNull { runCatching { Color.parseColor(it) }.getOrNull() }
        .ifEmpty { listOf(0xFF2A2A37.toInt(), 0xFF15151C.toInt()) }
    // A single colour is doubled so the drawable always gets at least two stops and draws as a
    // flat fill.
    return GradientDrawable(GradientDrawable.Orientation.TL_BR, (if (parsed.size == 1) parsed + parsed else parsed).toIntArray())
        .apply { cornerRadius = radius.toFloat() }
}

/** 海报网格的列数：每列约 120dp，至少 3 列。 */
fun Context.gridSpan(): Int = (resources.configuration.screenWidthDp / 120).coerceAtLeast(3)
/**
 * Integer division: 360dp gives 3 columns and 600dp gives 5, while 300dp gives 2 and is raised to
 * 3.
 */
@JvmName("gridSpanOf") fun gridSpan(ctx: Context): Int = ctx.gridSpan()

/** 首页轮播高度：左右各留 16dp 后按 2:1。 */
fun bannerHeight(ctx: Context): Int = (ctx.resources.displayMetrics.widthPixels - 32.dp(ctx)) / 2

/** 封面：底下是剧的渐变色，有封面时用 Glide 盖上去。 */
fun ImageView.poster(url: String?, colors: List<String>?) {
    // The gradient shows while Glide loads and stays when there is no cover.
    background = gradientOf(colors, 0)
    val u = Api.absolute(url)
    if (u == null) {
        // Clearing cancels a pending load, so a recycled view cannot later receive an older cover.
        Glide.with(this).clear(this)
        setImageDrawable(null)
    } else {
        Glide.with(this).load(u).into(this)
    }
}
@JvmName("posterOf") fun poster(v: ImageView, url: String?, colors: List<String>?) = v.poster(url, colors)

/** 用浏览器打开外链。 */
fun Context.openLink(url: String) {
    // startActivity throws when no app can open the link, and that becomes a toast instead of a
    // crash.
    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        .onFailure { toast("没有可以打开链接的应用") }
}

/** 打开服务器上的页面（路径相对服务器地址）。 */
fun Context.openWeb(path: String) { Api.absolute(path)?.let { openLink(it) } }
@JvmName("openWebOf") fun openWeb(ctx: Context, path: String) = ctx.openWeb(path)

/** 检查更新：有新版本弹窗（强制更新时不可取消），否则提示。 */
fun AppCompatActivity.checkUpdate() {
    lifecycleScope.launch {
        // A failed request and a null data field both become null and take the failure toast.
        val v = runCatching { Api.service.version().data }.getOrNull()
        when {
            v == null -> toast("检查更新失败，请稍后重试")
            // Only a strictly higher versionCode counts: 15 over an installed 14 shows the dialog,
            // and 14 over 14 says latest. A forced update cannot be dismissed by back or outside
            // taps and has no later button.
            v.versionCode > BuildConfig.VERSION_CODE -> MaterialAlertDialogBuilder(this@checkUpdate)
                .setTitle("发现新版本 ${v.versionName}")
                .setMessage(v.notes.orEmpty())
                .setCancelable(!v.force)
                .setPositiveButton("去下载") { _, _ -> openLink(v.downloadUrl) }
                .apply { if (!v.force) setNegativeButton("以后再说", null) }
                .show()
            else -> toast("已是最新版本")
        }
    }
}
@JvmName("checkUpdateOf") fun checkUpdate(a: AppCompatActivity) = a.checkUpdate()

/** 二级页：返回键 + 标题 + 可选的右侧文字按钮（返回它），下面是 content。 */
fun AppCompatActivity.page(title: String, action: String? = null, content: View): TextView? {
    val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(4.dp(context), 0, 8.dp(context), 0) }
    bar.addView(ImageButton(this).apply {
        setImageResource(R.drawable.ic_back); background = null; contentDescription = "返回"
        setOnClickListener { finish() }
    }, LinearLayout.LayoutParams(44.dp(this), 44.dp(this)))
    bar.addView(TextView(this).apply {
        text = title; textSize = 17f; paint.isFakeBoldText = true; setTextColor(getColor(R.color.text))
    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    // Returned so the caller can attach its click handler; it is null when no action is given.
    val act = action?.let {
        TextView(this).apply {
            text = it; textSize = 15f; setTextColor(getColor(R.color.brand1)); setPadding(12.dp(context), 8.dp(context), 8.dp(context), 8.dp(context))
        }.also { v -> bar.addView(v) }
    }
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, 52.dp(context)))
        addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    }
    setContentView(root)
    edgeToEdge(); lockPortraitOnPhone(); root.fitSystemBars()
    return act
}

/** 内容画到系统栏下面，由 fitSystemBars 让开。 */
fun Activity.edgeToEdge() = WindowCompat.setDecorFitsSystemWindows(window, false)

/** 手机只竖屏，平板随意。 */
fun Activity.lockPortraitOnPhone() {
    // smallestScreenWidthDp ignores rotation, so a 360dp phone is locked either way and a 600dp
    // device is left free.
    if (resources.configuration.smallestScreenWidthDp < 600) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}

/** 按系统栏留出内边距；bottomPad = false 时底部交给底栏自己处理。 */
fun View.fitSystemBars(bottomPad: Boolean = true) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val s = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(s.left, s.top, s.right, if (bottomPad) s.bottom else 0)
        insets
    }
}

/** 加一个 chip；clickable 的是可选筛选项，同组同时只选中一个。 */
fun ChipGroup.addChip(text: String, clickable: Boolean = false, checked: Boolean = false, onClick: () -> Unit): Chip {
    // One clickable chip makes the whole group single, required selection, so a checked chip can
    // be replaced but not cleared.
    if (clickable) { isSingleSelection = true; isSelectionRequired = true }
    val chip = Chip(context).apply {
        this.text = text
        isCheckable = clickable
        isChecked = clickable && checked
        setOnClickListener { onClick() }
    }
    addView(chip)
    return chip
}

/** 滚到离末尾 n 项以内时调用 block（加载下一页）。 */
fun RecyclerView.onNearEnd(n: Int = 4, block: () -> Unit) = addOnScrollListener(object : RecyclerView.OnScrollListener() {
    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        // With 20 items and n = 4 it fires once position 15 is visible and again on every later
        // scroll, so block must bear repeat calls.
        if (lm.itemCount > 0 && lm.findLastVisibleItemPosition() >= lm.itemCount - 1 - n) block()
    }
})

/** 播放层的小工具：倍速文字。 */
object ImmersiveLayer {
    /** 0.75 → "0.75"，1.5 → "1.5"，2.0 → "2"。 */
    fun trim(speed: Float): String = speed.toBigDecimal().stripTrailingZeros().toPlainString()
}
