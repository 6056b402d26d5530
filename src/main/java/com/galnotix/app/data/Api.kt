/*
 * Builds a Retrofit ApiService for the server address in Prefs.apiBase and returns the cached
 * instance until that address changes. All rebuilt services share one OkHttpClient, which has
 * fixed timeouts and adds a User-Agent carrying the app version. absolute resolves relative paths
 * against the same address.
 */
package com.galnotix.app.data

import com.galnotix.app.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** 后端入口：按当前服务器地址（Prefs.apiBase）建的 ApiService，地址一改就重建。 */
object Api {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor { it.proceed(it.request().newBuilder().header("User-Agent", "GalnotixApp/${BuildConfig.VERSION_NAME} Android").build()) }
        .build()
    private var base: String? = null
    private var built: ApiService? = null

    val service: ApiService
        @Synchronized get() {
            val b = Prefs.apiBase
            built?.takeIf { b == base }?.let { return it }
            return Retrofit.Builder().baseUrl(b).client(http)
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(ApiService::class.java).also { built = it; base = b }
        }

    /** 完整地址：空为 null，http(s) 原样，路径按服务器地址补全。 */
    fun absolute(url: String?): String? = when {
        url.isNullOrBlank() -> null
        url.startsWith("http://") || url.startsWith("https://") -> url
        else -> Prefs.apiBase.trimEnd('/') + "/" + url.trimStart('/')
    }
}
