/*
 * Switches one screen in place between a discovery view and a paged results grid. The discovery
 * view holds three ranking boards, hot-word chips and search history. Typing a query or tapping a
 * chip goes through submit into search, which hides discovery, shows results and enables the back
 * callback; showDiscover reverses all three. Board lists are cached per board key, and hotAt
 * drives a ten-minute refresh when the tab is shown again. Every request runs in the view
 * lifecycle scope, and code that resumes after a suspension checks _binding before touching views.
 */
package com.galnotix.app.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.imageview.ShapeableImageView
import com.galnotix.app.R
import com.galnotix.app.data.Api
import com.galnotix.app.data.DramaCard
import com.galnotix.app.data.Prefs
import com.galnotix.app.databinding.FragmentSearchBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 搜索作为一个发现频道：未搜索时展示热播 / 新剧 / 收藏三榜 + 热搜词 +
 * 历史记录；搜索后原地换成结果列表，app 内后退从结果回到发现态（不退出 Activity）。
 */
class SearchFragment : Fragment() {
    private var _binding: FragmentSearchBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, which is why coroutines that outlive
     * a suspension test _binding first.
     */
    private val binding get() = checkNotNull(_binding)

    /**
     * Last submitted term; infinite scroll reuses it for the next page.
     */
    private var keyword = ""
    /**
     * page and lastPage come from the response meta; scrolling stops once page reaches lastPage.
     */
    private var page = 1
    private var lastPage = 1
    /**
     * Holds only the search request; board and hot-word loads are not tracked here.
     */
    private var job: Job? = null

    /**
     * Tapping a result opens its detail screen by slug.
     */
    private val adapter = DramaAdapter { startActivity(DramaActivity.intent(requireContext(), it.slug)) }

    /** 结果态下后退回发现态，而不是退出 Activity。 */
    private val backToDiscover = object : OnBackPressedCallback(false) {
        // Created disabled, so back leaves normally until search enables it.
        override fun handleOnBackPressed() = showDiscover()
    }

    // ----- 推荐榜 -----
    private val boards = listOf("hot" to "热播榜", "new" to "新剧榜", "wish" to "收藏榜")
    /**
     * Key of the selected board, one of the keys in boards.
     */
    private var board = "hot"
    /**
     * Only successful fetches are stored, so a failed board has no entry and is fetched again next
     * time.
     */
    private val boardCache = mutableMapOf<String, List<DramaCard>>()
    /**
     * Zero means no board has loaded yet, which skips the staleness check.
     */
    private var hotAt = 0L   // 榜单拉取时间，用于切回时判断是否过期

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        _binding = FragmentSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Tied to the view lifecycle, so the callback is removed with the view and added again
        // when it is recreated.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backToDiscover)

        val ctx = requireContext()
        binding.results.layoutManager = GridLayoutManager(ctx, ctx.gridSpan())
        binding.results.adapter = adapter
        // Loads the next page only when no search is running; with page 2 of lastPage 3 it
        // requests page 3, and at page 3 it stops. A null job counts as idle.
        binding.results.onNearEnd { if (job?.isActive != true && page < lastPage) search(keyword, page + 1) }

        // 软键盘的搜索键 → 提交。
        binding.input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { submit(); true } else false
        }
        binding.go.setOnClickListener { submit() }
        binding.clear.setOnClickListener {
            // Clears stored history and redraws the now empty chip list.
            Prefs.clearSearch(); renderHistory(); toast(ctx, "已清除搜索记录")
        }

        renderHistory()
        // Boards and hot words are fetched again each time the view is created.
        loadHot()
    }

    /** 每次切回搜索 tab：刷新历史；榜单超过 10 分钟就重拉。 */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            renderHistory()
            // 10 * 60 * 1000 = 600000 ms. Clearing the whole cache makes the other boards refetch
            // when they are next selected, but only the current board is reloaded now.
            if (hotAt > 0 && System.currentTimeMillis() - hotAt > 10 * 60 * 1000) {
                boardCache.clear()
                showBoard()
            }
        }
        // Stays off while the tab is hidden, so back works normally on other tabs; it is on only
        // when results are showing.
        backToDiscover.isEnabled = !hidden && binding.resultsBox.isVisible
    }

    /** 提交输入框里的关键词：空串则聚焦输入框，否则入历史并搜索。 */
    private fun submit() {
        val kw = binding.input.text.toString().trim()
        // Whitespace-only input such as "   " trims to empty and only focuses the field.
        if (kw.isEmpty()) { binding.input.requestFocus(); return }
        // Recorded before searching; showDiscover redraws history so the term appears there.
        Prefs.pushSearch(kw)
        requireContext().getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(binding.input.windowToken, 0)
        search(kw, 1)
    }

    /** 拉搜索结果，原地切到结果态；翻页（page>1）沿用同一份列表追加。 */
    private fun search(kw: String, p: Int) {
        keyword = kw
        binding.discover.isGone = true
        binding.resultsBox.isVisible = true
        backToDiscover.isEnabled = true
        // Cancelling the old job makes it throw CancellationException, which the catch below exits
        // quietly.
        job?.cancel()
        job = viewLifecycleOwner.lifecycleScope.launch {
            val res = try {
                Api.service.search(kw, p)
            } catch (e: Throwable) {
                // A superseded request returns without writing the failure text over newer
                // results.
                if (e is CancellationException) return@launch
                binding.resultsEmpty.text = getString(R.string.load_failed)
                binding.resultsEmpty.isVisible = true
                return@launch
            }
            // Without meta, both values become p, so paging stops after this page.
            page = res.meta?.page ?: p
            lastPage = res.meta?.lastPage ?: p
            // The flag is true only from page 2 on, the paging case the method comment describes
            // as appending.
            adapter.submit(res.data.orEmpty(), p > 1)
            binding.resultsEmpty.text = "没有找到与“$kw”相关的作品\n试试缩短关键词或换成题材词"
            // Hidden whenever the adapter holds any item, so an empty later page does not show the
            // empty message under earlier results.
            binding.resultsEmpty.isGone = adapter.itemCount > 0
        }
    }

    /** 回到发现态。 */
    private fun showDiscover() {
        binding.resultsBox.isGone = true
        binding.discover.isVisible = true
        backToDiscover.isEnabled = false
        // Redraws history so the term just searched is listed.
        renderHistory()
    }

    /** 热搜词 / 历史词 chip 的统一入口：填进输入框即搜。 */
    private fun go(kw: String) {
        binding.input.setText(kw)
        // Puts the cursor at the end; submit then reads and trims this text.
        binding.input.setSelection(kw.length)
        submit()
    }

    // ----- 历史记录 -----
    private fun renderHistory() {
        val list = Prefs.searchHistory()
        binding.history.removeAllViews()
        // Each chip's lambda captures its own term.
        for (h in list) binding.history.addChip(h) { go(h) }
        binding.historyEmpty.isGone = list.isNotEmpty()
    }

    // ----- 热播 / 新剧 / 收藏榜 + 热搜词 -----
    /** 三榜 chip + 热搜词：所有后端读取在页面后台并发完成，
     *  就绪一块填一块，不阻塞列表首帧。 */
    private fun loadHot() {
        binding.hotTabs.removeAllViews()
        for ((key, label) in boards) {
            // A tap on the board already selected does nothing.
            binding.hotTabs.addChip(label, true, key == board) {
                if (board != key) { board = key; showBoard() }
            }
        }
        showBoard()
        loadWords()
    }

    /** 拉（或从缓存）当前榜的 top10。切榜解耦：每次请求带发起时的榜名，
     *  回来时榜名已变就只存缓存不渲染——快速来回切换不丢数据、不错位。 */
    private fun showBoard() {
        // Captures the board at call time so the response can be matched to the board that
        // requested it.
        val b = board
        // A cache hit renders at once without a request.
        boardCache[b]?.let { renderBoard(it); return }
        boardTip("加载中…")
        viewLifecycleOwner.lifecycleScope.launch {
            val list = runCatching { Api.service.dramas(mode = b, perPage = 10).data.orEmpty() }.getOrNull()
            // The view may have been destroyed while the request was in flight.
            if (_binding == null) return@launch
            // Empty lists are cached too; failures are not. Any success refreshes hotAt.
            if (list != null) { boardCache[b] = list; hotAt = System.currentTimeMillis() }
            // For example, tapping the "new" board and then "wish" quickly caches the "new" result
            // without drawing it over "wish".
            if (b != board) return@launch   // 已切到别的榜，这份数据只留缓存
            when (list) {
                // Retrying calls showBoard, which reloads whichever board is selected at that
                // moment.
                null -> boardTip("加载失败，点这里重试") { showBoard() }
                else -> if (list.isEmpty()) boardTip("榜单还没有内容") else renderBoard(list)
            }
        }
    }

    /** 热搜词独立异步。带命中数（matches）的按 >0 过滤；有词缺命中数时，
     *  回退为拉热播榜（最多 6 页）按标题 / 简介 / 标签匹配过滤。最多展示 8 个。 */
    private fun loadWords() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Any failure yields no words, and the method returns before touching views.
            val words = runCatching { Api.service.hot().data.orEmpty() }.getOrDefault(emptyList())
            if (words.isEmpty()) return@launch
            // One word without a match count is enough to fetch the board pages for every such
            // word.
            val fallback = words.any { it.matches == null }
            val dramas = if (fallback) {
                val all = mutableListOf<DramaCard>()
                var p = 1
                runCatching {
                    while (true) {
                        val r = Api.service.dramas(mode = "hot", page = p, perPage = 50)
                        all += r.data.orEmpty()
                        // Stops at the last page or after page 6, so at most 300 cards at 50 per
                        // page. A failure partway keeps the pages already fetched.
                        if (p >= (r.meta?.lastPage ?: 1) || p >= 6) break
                        p++
                    }
                }
                all
            } else emptyList()
            if (_binding == null) return@launch
            val filtered = words.filter { w ->
                w.matches?.let { it > 0 } ?: dramas.any {
                    it.title.contains(w.keyword) || (it.hook ?: "").contains(w.keyword) ||
                        it.tags.orEmpty().any { t -> t.name.contains(w.keyword) }
                }
            }
            binding.hotWords.removeAllViews()
            // The eight-word limit applies after filtering.
            for (w in filtered.take(8)) binding.hotWords.addChip(w.keyword) { go(w.keyword) }
            binding.hotWords.isGone = filtered.isEmpty()
        }
    }

    /** 榜单区塞一条居中提示（加载中 / 失败重试 / 空）。 */
    private fun boardTip(msg: String, onClick: (() -> Unit)? = null) {
        val ctx = requireContext()
        // The tip replaces whatever list or earlier tip the board area held.
        binding.hot.removeAllViews()
        binding.hot.addView(TextView(ctx).apply {
            text = msg; gravity = Gravity.CENTER; setTextColor(ctx.getColor(R.color.dim))
            textSize = 13f; setPadding(0, 26.dp(ctx), 0, 26.dp(ctx))
            if (onClick != null) setOnClickListener { onClick() }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /** 渲染 top10 榜单：名次（前三金银铜色）+ 小封面 + 标题 + 进度 + 该榜对应数字。 */
    private fun renderBoard(list: List<DramaCard>) {
        val ctx = requireContext()
        binding.hot.removeAllViews()
        list.forEachIndexed { i, d ->
            val row = LinearLayout(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(8.dp(ctx), 8.dp(ctx), 8.dp(ctx), 8.dp(ctx))
                setBackgroundResource(android.R.drawable.list_selector_background)
                contentDescription = "第 ${i + 1} 名 ${d.title}"
                setOnClickListener { startActivity(DramaActivity.intent(ctx, d.slug)) }
            }
            row.addView(TextView(ctx).apply {
                text = "${i + 1}"; gravity = Gravity.CENTER
                textSize = if (i < 3) 18f else 15f
                paint.isFakeBoldText = true
                // Ranks 1 to 3 take a fixed colour from this list by index; the Long literals are
                // converted to Int colour values.
                setTextColor(if (i < 3) listOf(0xFFFFC53D, 0xFFD9D9E3, 0xFFE8A06A)[i].toInt()
                             else ctx.getColor(R.color.dim))
            }, LinearLayout.LayoutParams(30.dp(ctx), WRAP_CONTENT))
            // 小封面（3:4 排行样式）
            row.addView(ShapeableImageView(ctx).apply {
                shapeAppearanceModel = shapeAppearanceModel.toBuilder().setAllCornerSizes(6.dp(ctx).toFloat()).build()
                scaleType = ImageView.ScaleType.CENTER_CROP
                poster(d.coverUrl, d.colors)
            }, LinearLayout.LayoutParams(48.dp(ctx), 64.dp(ctx)).apply { marginStart = 4.dp(ctx) })
            // 标题 + 进度
            val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            col.addView(TextView(ctx).apply {
                text = d.title; textSize = 15f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                setTextColor(ctx.getColor(R.color.text))
            })
            // An ongoing drama with latestEpisode 12 shows "更新至 12" plus " 集". A null or zero
            // latestEpisode, or any other status, falls back to totalEpisodes.
            val progress = if (d.status == "ongoing" && (d.latestEpisode ?: 0) > 0) "更新至 ${d.latestEpisode}" else "全 ${d.totalEpisodes}"
            // 进度 + 1-2 个内容标签（剔除「原创」）
            val metaParts = buildList<String> {
                add("$progress 集")
                // Drops the tag with slug "yuanchuang" and keeps the first two that remain.
                d.tags.orEmpty().filter { it.slug != "yuanchuang" }.take(2).forEach { add(it.name) }
            }
            col.addView(TextView(ctx).apply {
                text = metaParts.joinToString(" · ")
                textSize = 12f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                setTextColor(ctx.getColor(R.color.muted)); setPadding(0, 4.dp(ctx), 0, 0)
            })
            // Zero width with weight 1 lets the column take the remaining width, which keeps the
            // number at the row's end.
            row.addView(col, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = 12.dp(ctx) })
            // 该榜对应的那个数字
            row.addView(TextView(ctx).apply {
                // Reads board at render time; renderBoard is only reached for the selected board,
                // so the number matches the list.
                text = when (board) {
                    "wish" -> if (d.favorites > 0) "☆ ${Interact.count(d.favorites)}" else ""
                    "new" -> if (d.isNew) "NEW" else ""
                    else -> if (d.views > 0) "▶ ${Interact.count(d.views)}" else ""
                }
                textSize = 12f
                setTextColor(ctx.getColor(if (board == "new") R.color.brand2 else R.color.dim))
                setPadding(8.dp(ctx), 0, 0, 0)
            })
            binding.hot.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    /**
     * Dropping the binding lets the view be freed; pending coroutines see null and stop.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
