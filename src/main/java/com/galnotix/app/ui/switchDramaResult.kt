/*
 * Completes a drama switch: it preloads the target, drops stale results by switch id, then
 * renders, skips onward, or reports failure.
 */
package com.galnotix.app.ui

import androidx.lifecycle.lifecycleScope
import com.galnotix.app.data.Api
import com.galnotix.app.data.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException

suspend fun DramaActivity.switchDramaResult(
    scope: CoroutineScope,
    id: Int,
    slug: String,
    back: Boolean,
) {
    val fetched = runCatching { Api.service.preloadDrama(slug).data!! }
    // A cancelled scope or newer switch id makes this result stale, so it returns before
    // endSwitch.
    if (!scope.isActive || id != switchId) return
    endSwitch()
    fetched.getOrNull()?.let { item ->
        nextDetail = null
        if (!playable(item)) {
            if (back) toast(this, "《${item.title}》暂时没有可播放的剧集") else {
                // Moving forward onto an unplayable drama drops its history entry, marks it seen
                // and tries the next one.
                dramaHistory.removeLastOrNull(); seenDramas.add(item.slug); nextDrama()
            }
        } else {
            lifecycleScope.launch {
                val fresh = runCatching { Api.service.drama(slug).data!! }.getOrNull()
                // Fuller meta is applied only while detail is still this same item object.
                if (fresh != null && detail === item) bindMeta(fresh, fresh.views)
            }
            current = Prefs.lastEpisode(slug) ?: 1
            startPos = 0L
            b.scroll.scrollTo(0, 0)
            spare?.clear()
            epSheet?.dismiss()
            render(item)
            toast(this, if (back) "回到《${item.title}》" else "下一部：《${item.title}》 第 ${current} 集")
        }
    }
    fetched.exceptionOrNull()?.let { error ->
        val gone = (error as? HttpException)?.code() == 404
        // A forward failure drops the pushed history entry, while going back re-adds the slug
        // unless it returned 404.
        if (!back) dramaHistory.removeLastOrNull()
        else if (!gone) dramaHistory.addLast(slug)
        when {
            gone && back -> toast(this, "这部剧已下架")
            gone -> { seenDramas.add(slug); nextDetail = null; nextDrama() }
            else -> toast(this, "下一部加载失败，请检查网络")
        }
    }
}
