/*
 * Shows the user's watch history, favorites and liked dramas from Prefs in a three-tab grid, with
 * a multi-select edit mode for deleting entries. Tab switches, edit toggles, selection taps and
 * returning to the page all call render(). render reloads the current list from Prefs, trims the
 * selection to it, and refreshes the count line, empty text and buttons. The tab index selects
 * from both keys and labels, and picked holds card slugs. A confirmed delete calls
 * Prefs.removeWatch for history or Prefs.hideMarks for the other tabs, then leaves edit mode.
 */
package com.galnotix.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.galnotix.app.R
import com.galnotix.app.data.DramaCard
import com.galnotix.app.data.Prefs

/** 「我的内容」：观看历史 / 收藏 / 点赞 三个页签。
 *  编辑状态下可以多选删除：历史直接删掉本机记录，收藏和点赞只从列表里隐藏。 */
class MyContentActivity : AppCompatActivity() {

    /**
     * keys and labels are read by the same tab index. Their order must match the tab order and the
     * literal tab numbers used below, where 0 is history and 1 is favorites.
     */
    private val keys = listOf("history", "favorites", "liked")
    private val labels = listOf("观看历史", "收藏", "点赞")

    private var tab = 0
    private var editing = false
    /**
     * Slugs of the selected cards. It is cleared whenever edit mode is turned on or off.
     */
    private val picked = mutableSetOf<String>()

    private lateinit var editBtn: TextView
    private lateinit var count: TextView
    private lateinit var empty: TextView
    private lateinit var bottom: LinearLayout
    private lateinit var allBtn: TextView
    private lateinit var delBtn: TextView

    // 历史页用：剧 slug → 进度记录，用来在封面下面标上看到第几集
    private var watch = mapOf<String, Prefs.Watch>()

    /**
     * The subline lambda reads tab and watch when a card is bound, so only history cards get a
     * progress line, taken from the map loaded by the latest render.
     */
    private val adapter = DramaAdapter(
        subline = { d -> if (tab == 0) progressText(watch[d.slug]) else null },
        onClick = { open(it) },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved tab takes priority over the intent. A missing or unknown "key" makes indexOf
        // return -1, which is raised to 0, the history tab.
        tab = savedInstanceState?.getInt("tab")
            ?: keys.indexOf(intent.getStringExtra("key")).coerceAtLeast(0)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        val tabs = TabLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            labels.forEach { addTab(newTab().setText(it)) }
            // The tab is selected before the listener is added, so this first selection does not
            // call setEditing while editBtn and the other views are still unset.
            selectTab(getTabAt(tab))
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(t: TabLayout.Tab) { tab = t.position; setEditing(false) }
                override fun onTabUnselected(t: TabLayout.Tab) {}
                override fun onTabReselected(t: TabLayout.Tab) {}
            })
        }
        root.addView(tabs, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        count = TextView(this).apply {
            textSize = 12f; setTextColor(getColor(R.color.muted))
            setPadding(dp(16, context), dp(10, context), dp(16, context), dp(4, context))
        }
        root.addView(count)

        val grid = RecyclerView(this).apply {
            layoutManager = GridLayoutManager(context, gridSpan(context))
            adapter = this@MyContentActivity.adapter
            setPadding(dp(11, context), dp(4, context), dp(11, context), dp(16, context)); clipToPadding = false
        }

        empty = TextView(this).apply {
            gravity = Gravity.CENTER; setTextColor(getColor(R.color.muted)); visibility = View.GONE
        }

        val frame = FrameLayout(this).apply {
            addView(grid, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(empty, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Zero height with weight 1 lets the grid area fill the space between the count line and
        // the bottom bar.
        root.addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // 底部操作条：平时藏起来，点「编辑」才出来
        bottom = LinearLayout(this).apply {
            setBackgroundColor(getColor(R.color.bg2)); visibility = View.GONE
        }
        allBtn = TextView(this).apply {
            text = "全选"; textSize = 15f; gravity = Gravity.CENTER
            setTextColor(getColor(R.color.text))
            setOnClickListener { toggleAll() }
        }
        delBtn = TextView(this).apply {
            textSize = 15f; gravity = Gravity.CENTER
            setTextColor(getColor(R.color.brand1))
            setOnClickListener { remove() }
        }
        bottom.addView(allBtn, LinearLayout.LayoutParams(0, dp(52, this), 1f))
        bottom.addView(delBtn, LinearLayout.LayoutParams(0, dp(52, this), 1f))
        root.addView(bottom, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        editBtn = page("我的内容", "编辑", root)!!
        editBtn.setOnClickListener { setEditing(!editing) }

        // 手势和返回键一个语义：在编辑状态就是退出编辑，否则退出本页
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (editing) setEditing(false) else finish()
            }
        })
        render()
    }

    /**
     * Saving the tab lets a recreated activity reopen on the same tab instead of the one named in
     * the intent.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putInt("tab", tab) }

    override fun onRestart() { super.onRestart(); render() }   // 从别的页面回来，进度可能变了

    /**
     * The else branch covers "history", which lists cards in the order Prefs.watchHistory returns
     * them.
     */
    private fun cards(): List<DramaCard> = when (keys[tab]) {
        "favorites" -> Prefs.favorites()
        "liked" -> Prefs.liked()
        else -> Prefs.watchHistory().map { it.card }
    }

    private fun render() {
        // Rebuilt on every render so the progress lines stay current. associateBy keeps the last
        // entry if a slug appears twice.
        watch = Prefs.watchHistory().associateBy { it.card.slug }

        val list = cards()
        picked.retainAll(list.map { it.slug }.toSet())   // 删掉了的别继续占着选中
        adapter.picked = if (editing) picked else null
        adapter.submit(list)

        // Five history entries give "共 5 条观看历史". Three favorites give "共 3 条收藏记录", because only
        // the non-history tabs add the 记录 suffix.
        count.text = if (list.isEmpty()) "" else
            "共 ${list.size} 条${labels[tab]}${if (tab != 0) "记录" else ""}"
        empty.text = when (tab) {
            0 -> "还没有观看记录"
            1 -> "还没有收藏\n看到喜欢的点 ☆ 收藏"
            else -> "还没有点赞过的短剧"
        }
        empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE

        editBtn.visibility = if (list.isEmpty()) View.INVISIBLE else View.VISIBLE
        editBtn.text = if (editing) "完成" else "编辑"
        bottom.visibility = if (editing) View.VISIBLE else View.GONE

        // The isNotEmpty check keeps an empty list with an empty selection from showing "取消全选".
        allBtn.text = if (list.isNotEmpty() && picked.size == list.size) "取消全选" else "全选"
        delBtn.text = if (picked.isEmpty()) "删除" else "删除（${picked.size}）"
        // The button is dimmed while nothing is picked, and remove() returns early in that case
        // too.
        delBtn.alpha = if (picked.isEmpty()) .4f else 1f
    }

    private fun setEditing(on: Boolean) { editing = on; picked.clear(); render() }

    private fun toggleAll() {
        val all = cards().map { it.slug }
        // This compares sizes and relies on render having trimmed picked to the current list. With
        // 2 of 5 picked, all five get added; with 5 of 5 picked, the selection is cleared.
        if (picked.size == all.size) picked.clear() else picked.addAll(all)
        render()
    }

    private fun open(d: DramaCard) {
        if (!editing) { startActivity(DramaActivity.intent(this, d.slug)); return }
        // add returns false for a slug that is already picked, so a second tap removes it.
        if (!picked.add(d.slug)) picked.remove(d.slug)
        render()
    }

    private fun remove() {
        if (picked.isEmpty()) return
        // The count is captured now because setEditing clears picked before the toast runs.
        val n = picked.size
        MaterialAlertDialogBuilder(this)
            .setTitle("删除选中的 $n 条${labels[tab]}？")
            .setMessage(
                if (tab == 0) "只删除这台手机上的记录，删除后无法恢复。"
                else "只从这里的列表移除，不会取消${labels[tab]}。要取消，请到剧里再点一次。"
            )
            .setPositiveButton("删除") { _, _ ->
                if (tab == 0) Prefs.removeWatch(picked.toSet()) else Prefs.hideMarks(keys[tab], picked.toSet())
                // This runs after the Prefs call, which received a copy made by toSet(). Clearing
                // the selection first would pass an empty set. render then shows the shortened
                // list.
                setEditing(false)
                toast("已删除 $n 条")
            }
            .setNegativeButton("取消", null).show()
    }

    /**
     * progressText is public and takes a nullable record, so it can be used without an instance of
     * this activity.
     */
    companion object {
        /** 按 key 打开，默认落在对应的页签 */
        fun intent(ctx: Context, key: String) =
            Intent(ctx, MyContentActivity::class.java).putExtra("key", key)

        /** 观看进度文字：看到第 N 集 42%。没有记录就返回 null */
        fun progressText(w: Prefs.Watch?): String? = w?.let {
            // The percentage appears only when both dur and pos are positive, and coerceIn keeps
            // it within 1 to 100. With pos 30 and dur 120 the value is 25; a very small position
            // is raised to 1.
            val pct = if (it.dur > 0 && it.pos > 0)
                " ${(it.pos * 100 / it.dur).coerceIn(1, 100)}%" else ""
            "看到第 ${it.episode} 集$pct"
        }
    }
}
