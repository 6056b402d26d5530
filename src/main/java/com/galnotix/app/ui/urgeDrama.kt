/*
 * Sends an urge for a drama, records it and updates the shown count on success, or toasts an
 * error, with HTTP 429 reported as too frequent.
 */
package com.galnotix.app.ui

import com.galnotix.app.data.Api
import com.galnotix.app.data.DramaDetail
import com.galnotix.app.data.Prefs
import retrofit2.HttpException

suspend fun DramaActivity.urgeDrama(detail: DramaDetail) {
    val result = runCatching { Api.service.urge(detail.slug).data!! }
    result.getOrNull()?.let { urge ->
        Prefs.markUrged(detail.slug)
        detail.urges = urge.count
        bindActions()
        toast(this, "催更成功！已有 ${urge.count} 人在催")
    }
    result.exceptionOrNull()?.let { error ->
        val http = error as? HttpException
        toast(this, if (http?.code() == 429) "操作太频繁，稍后再试" else "催更失败，请稍后重试")
    }
}
