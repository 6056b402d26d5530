/*
 * Shows a grid of drama cards from a source picked by the fragment arguments: paged server lists
 * (all, module, tag, rank) or lists stored on the device through Prefs. onViewCreated reads the
 * arguments and builds an adapter whose card subline depends on the rank key. It then wires the
 * toolbar, filter chips, pull-to-refresh and near-end paging, and calls load(1). The filters mode,
 * status and tag live in fields, and any chip change reloads from page 1. The binding exists only
 * between onCreateView and onDestroyView, so coroutines check _b before they touch views.
 */
package com.galnotix.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.galnotix.app.R
import com.galnotix.app.data.Api
import com.galnotix.app.data.Prefs
import com.galnotix.app.databinding.FragmentListBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** 一个可复用的作品列表: 全部短剧 / 模块分区 / 按标签筛选。 */
class DramaListFragment : Fragment(), Reselectable {

    /**
     * The enum name is stored in the arguments as a string and parsed back with valueOf, so
     * renaming a constant breaks fragments created with the old name.
     */
    enum class Source { All, Module, Tag, Local, Rank }

    private var _b: FragmentListBinding? = null
    /**
     * Throws if read after onDestroyView; code that resumes after suspending checks _b first.
     */
    private val b get() = _b!!

    private lateinit var source: Source
    private var key: String? = null
    private lateinit var adapter: DramaAdapter

    // 全部短剧页的筛选/排序
    private var mode = "latest"
    /**
     * null means no status filter; the "全部状态" chip sets it back to null.
     */
    private var status: String? = null
    private var tag: String? = null

    /**
     * page is the last page loaded; lastPage comes from the server's meta, and near-end paging
     * stops once page reaches it.
     */
    private var page = 1
    private var lastPage = 1
    /**
     * The running remote load; starting a new load cancels it, so only the latest request updates
     * the list.
     */
    private var job: Job? = null
    /**
     * Holds the (tag, mode, status) triple that the listed items were loaded for, or null after a
     * failed filter change cleared the list.
     */
    private var shownFor: Any? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, s: Bundle?,
    ): View {
        _b = FragmentListBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, s: Bundle?) {
        val args = requireArguments()
        // Throws if "source" is missing or unknown, so arguments should come from newInstance.
        source = Source.valueOf(args.getString("source")!!)
        key = args.getString("key")

        // 榜单在卡片上显示对应的统计文案
        adapter = when {
            // Rank keys "urge", "wish" and "hot" get a stat line on each card; "wish" and "hot"
            // also pass ranked = true, while any other key uses the plain adapter.
            source == Source.Rank && key == "urge" ->
                DramaAdapter(subline = { "⏰ ${it.urges} 人催更" }) {
                    startActivity(DramaActivity.intent(requireContext(), it.slug))
                }
            source == Source.Rank && key == "wish" ->
                DramaAdapter(
                    ranked = true,
                    subline = { "☆ ${Interact.count(it.favorites)} 人收藏" },
                ) { startActivity(DramaActivity.intent(requireContext(), it.slug)) }
            source == Source.Rank && key == "hot" ->
                DramaAdapter(
                    ranked = true,
                    subline = { "▶ ${Interact.count(it.views)} 次播放" },
                ) { startActivity(DramaActivity.intent(requireContext(), it.slug)) }
            else -> DramaAdapter { startActivity(DramaActivity.intent(requireContext(), it.slug)) }
        }
        // 榜单页的排序方式就是榜单类型
        if (source == Source.Rank) mode = key ?: "hot"
        // For the Tag source the key is the tag slug, which load passes to dramas() as its filter.
        tag = if (source == Source.Tag) key else null

        // A missing or blank title falls back to the app name.
        b.pageTitle.text = args.getString("title").orEmpty().ifBlank { getString(R.string.app_name) }
        if (args.getBoolean("showBack")) {
            b.back.isVisible = true
            b.logo.isVisible = false
            b.back.setOnClickListener { requireActivity().finish() }
        }
        b.searchBtn.setOnClickListener {
            // Inside MainActivity the search opens in place; anywhere else MainActivity is started
            // with the "search" extra.
            val main = activity as? MainActivity
            if (main != null) {
                main.goSearch()
            } else {
                startActivity(
                    Intent(requireContext(), MainActivity::class.java).putExtra("search", true),
                )
            }
        }

        b.list.layoutManager =
            GridLayoutManager(requireContext(), gridSpan(requireContext()))
        b.list.setPadding(
            dp(11, requireContext()), dp(4, requireContext()),
            dp(11, requireContext()), dp(16, requireContext()),
        )
        b.list.adapter = adapter
        // Skips while a load is still running and on the last page; for example, page 3 of
        // lastPage 3 requests nothing more.
        b.list.onNearEnd {
            if (job?.isActive != true && page < lastPage) load(page + 1)
        }

        b.refresh.setColorSchemeResources(R.color.brand1)
        b.refresh.setOnRefreshListener { load(1) }
        b.empty.setOnClickListener {
            // Retries only when the list is empty, and never for local lists, which reload in
            // onResume instead.
            if (adapter.itemCount == 0 && source != Source.Local) load(1)
        }

        // Sort chips appear for All, Module and Tag; rank pages sort by their own key.
        if (source != Source.Local && source != Source.Rank) setupSort()
        if (source == Source.Rank) {
            b.tip.isVisible = true
            b.tip.text = when (key) {
                "hot" -> "按播放量排名，每次刷新实时更新"
                "wish" -> "大家收藏最多的剧，收藏越多排名越高"
                "new" -> "最近上架的新剧"
                else -> "连载中的剧，点进详情页「催更」，催的人越多越快更新"
            }
        }
        if (source == Source.All) {
            setupTags()
            setupStatus()
        }
        load(1)
    }

    override fun onReselect() {
        b.list.smoothScrollToPosition(0)
    }

    private fun setupSort() {
        b.sortChips.isVisible = true
        // 模块页没有"随机推荐"
        val sorts = if (source == Source.Module) {
            listOf("latest" to "最新更新", "hot" to "当前热播")
        } else {
            listOf("latest" to "最新更新", "hot" to "当前热播", "random" to "随机推荐")
        }
        sorts.forEach { (value, label) ->
            b.sortChips.addChip(label, clickable = true, checked = value == mode) {
                // Tapping the chip that is already selected does not reload.
                if (mode != value) {
                    mode = value
                    load(1)
                }
            }
        }
    }

    private fun setupStatus() {
        b.statusChips.isVisible = true
        listOf(null to "全部状态", "ongoing" to "连载中", "completed" to "已完结")
            .forEach { (value, label) ->
                b.statusChips.addChip(label, clickable = true, checked = value == status) {
                    if (status != value) {
                        status = value
                        load(1)
                    }
                }
            }
    }

    private fun setupTags() {
        b.tagScroll.isVisible = true
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed tag request leaves an empty list, so only the "全部" chip is shown.
            val tags = runCatching { Api.service.tags().data }.getOrDefault(null).orEmpty()
            // The view may have been destroyed while the request was suspended.
            if (_b == null) return@launch
            b.tagChips.removeAllViews()
            // "全部"放第一个
            b.tagChips.addChip("全部", clickable = true, checked = tag == null) {
                if (tag != null) {
                    tag = null
                    load(1)
                }
            }
            tags.forEach { t ->
                b.tagChips.addChip(t.name, clickable = true, checked = tag == t.slug) {
                    if (tag != t.slug) {
                        tag = t.slug
                        load(1)
                    }
                }
            }
        }
    }

    override fun onResume() {
        // Local lists are read again each time the page becomes visible, so changes made elsewhere
        // show up; remote sources do nothing here.
        super.onResume()
        // 本地列表每次回到页面时重新读取
        if (source == Source.Local) load(1)
    }

    /**
     * The key picks favorites or liked items; any other key, including null, shows the cards from
     * watch history.
     */
    private fun loadLocal() {
        val items = when (key) {
            "favorites" -> Prefs.favorites()
            "liked" -> Prefs.liked()
            else -> Prefs.watchHistory().map { it.card }
        }
        adapter.submit(items)
        b.empty.text = when (key) {
            "favorites" -> "还没有收藏，看到喜欢的点 ☆ 收藏"
            "liked" -> "还没有点赞过的短剧"
            else -> "还没有观看记录"
        }
        b.empty.isVisible = items.isEmpty()
        b.refresh.isRefreshing = false
    }

    private fun load(p: Int) {
        if (source == Source.Local) {
            loadLocal()
            return
        }
        // Cancels the previous request, so a slower older response cannot overwrite newer filters.
        job?.cancel()
        if (p == 1) b.refresh.isRefreshing = true
        // A snapshot of the filters this request is for, compared on failure with what is
        // currently shown.
        val want = Triple(tag, mode, status)
        job = viewLifecycleOwner.lifecycleScope.launch {
            val result = runCatching {
                when (source) {
                    // The Module source needs a non-null key, or this throws.
                    Source.Module -> Api.service.module(key!!, mode, p)
                    else -> Api.service.dramas(tag = tag, mode = mode, status = status, page = p)
                }
            }
            if (_b == null) return@launch
            result.onSuccess { res ->
                shownFor = want
                // With no meta, page and lastPage both become p, so near-end paging stops.
                page = res.meta?.page ?: p
                lastPage = res.meta?.lastPage ?: p
                adapter.submit(res.data.orEmpty(), append = p > 1)
                b.empty.text = "这里还没有作品"
                b.empty.isVisible = adapter.itemCount == 0
                if (p == 1) b.list.scrollToPosition(0)
            }.onFailure {
                // A cancelled job was replaced by a newer load, which resets the spinner itself,
                // so this returns without touching any views.
                if (it is CancellationException) return@launch
                // A failed first page under new filters clears the old items so they do not appear
                // under the new chip; for example, switching tag A to B gives (A,…) != (B,…) and
                // the list is emptied.
                if (p == 1 && shownFor != want) {
                    shownFor = null
                    page = 1
                    lastPage = 1
                    adapter.submit(emptyList())
                }
                b.empty.text = "加载失败，点这里重试"
                b.empty.isVisible = adapter.itemCount == 0
            }
            b.refresh.isRefreshing = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding with the view; later coroutine steps see null and stop.
        _b = null
    }

    companion object {
        /**
         * The key's meaning depends on the source: the module key, a tag slug, a rank type or a
         * local list name.
         */
        fun newInstance(
            source: Source,
            key: String? = null,
            title: String = "",
            showBack: Boolean = false,
        ) = DramaListFragment().apply {
            arguments = Bundle().apply {
                putString("source", source.name)
                putString("key", key)
                putString("title", title)
                putBoolean("showBack", showBack)
            }
        }
    }
}
