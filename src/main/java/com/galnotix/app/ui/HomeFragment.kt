/*
 * Loads tags and then home data on the view lifecycle scope, and hands both to HomeAdapter. The
 * binding is dropped in onDestroyView, so the coroutine checks _b after each network call. The
 * adapter is a fragment field that outlives the view, and its continue section is refreshed on
 * resume and whenever the fragment is shown again.
 */
package com.galnotix.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.galnotix.app.R
import com.galnotix.app.data.Api
import com.galnotix.app.data.Prefs
import com.galnotix.app.databinding.FragmentListBinding
import kotlinx.coroutines.launch

/** 剧场页：拉取标签和首页数据，交给 HomeAdapter 展示 */
class HomeFragment : Fragment(), Reselectable {
    private var _b: FragmentListBinding? = null
    /**
     * This throws outside the onCreateView to onDestroyView window, which is why the coroutine
     * checks _b before touching views.
     */
    private val b get() = _b!!
    private val adapter = HomeAdapter()

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = FragmentListBinding.inflate(i, c, false); return b.root
    }

    override fun onViewCreated(v: View, s: Bundle?) {
        b.list.layoutManager = LinearLayoutManager(requireContext())
        b.list.adapter = adapter
        b.refresh.setColorSchemeResources(R.color.brand1)
        b.refresh.setOnRefreshListener { load() }
        b.searchBtn.setOnClickListener { (activity as? MainActivity)?.goSearch() }
        b.pageTitle.text = "剧场"
        load()
    }

    override fun onReselect() { b.list.smoothScrollToPosition(0) }

    override fun onResume() { super.onResume(); adapter.refreshContinue() }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) adapter.refreshContinue()   // 重新显示时也刷新
    }

    private fun load() {
        b.refresh.isRefreshing = true
        viewLifecycleOwner.lifecycleScope.launch {
            // 标签拉不到就用空列表
            val tags = runCatching { Api.service.tags().data ?: emptyList() }.getOrDefault(emptyList())
            // The view may have been destroyed while the call was suspended.
            if (_b == null) return@launch
            val result = runCatching { Api.service.home().data }
            if (_b == null) return@launch
            result
                .onSuccess { home -> b.empty.visibility = View.GONE; if (home != null) adapter.submit(home, tags) }
                .onFailure {
                    b.empty.text = "无法连接服务器\n${Prefs.apiBase}\n\n下拉重试，或在「我的」里修改服务器地址"
                    // After a failed refresh with content already shown, the old list stays and
                    // the error text remains hidden.
                    b.empty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }
            b.refresh.isRefreshing = false
        }
    }

    /**
     * The adapter survives view recreation, so stopAuto runs here before the binding is released.
     */
    override fun onDestroyView() { super.onDestroyView(); adapter.stopAuto(); _b = null }
}
