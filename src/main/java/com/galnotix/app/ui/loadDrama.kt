/*
 * Fetches a drama's detail by slug and renders it, or shows a retry message if the fetch or null
 * data fails.
 */
package com.galnotix.app.ui

import com.galnotix.app.data.Api

suspend fun DramaActivity.loadDrama(slug: String) {
    val detail = runCatching { Api.service.drama(slug).data!! }
    detail.getOrNull()?.let(::render)
    if (detail.isFailure) b.coverText.text = "加载失败，请检查网络后返回重试"
}
