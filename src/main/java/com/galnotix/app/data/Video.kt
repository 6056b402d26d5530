/*
 * Plays HLS and progressive URLs through Media3 and keeps one shared disk cache. source builds
 * each player input: progressive URLs read straight from HTTP, and HLS media segments go through
 * the cache only when ownHls accepts the URL. Slot wraps one ExoPlayer whose load control stops
 * buffering at PRELOAD_US while preloading. Callers load, promote, demote or clear a slot, and use
 * retry or resume after errors.
 */
package com.galnotix.app.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.hls.HlsDataSourceFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.galnotix.app.BuildConfig
import java.io.File

// M3U8 / 点播统一走 Media3。
object Video {

    // 视频磁盘缓存（LRU，上限 MAX_CACHE），首次使用时创建。
    @Volatile
    private var cache: SimpleCache? = null

    /**
     * Synchronized so two threads can't both see null and build two SimpleCache instances on the
     * same folder, which Media3 rejects; any caller, even cacheBytes, creates the cache.
     */
    @Synchronized
    private fun cache(ctx: Context): SimpleCache =
        cache ?: SimpleCache(
            File(ctx.cacheDir, "video"),
            LeastRecentlyUsedCacheEvictor(MAX_CACHE),
            StandaloneDatabaseProvider(ctx.applicationContext),
        ).also { cache = it }

    // 已缓存字节数，取不到时为 0。
    fun cacheBytes(ctx: Context): Long =
        runCatching { cache(ctx).cacheSpace }.getOrDefault(0L)

    /**
     * Keys are copied to a list first because removeResource changes the key set; each removal is
     * wrapped so one failure does not stop the rest.
     */
    fun clearCache(ctx: Context) {
        val c = cache(ctx)
        for (key in c.keys.toList()) {
            runCatching { c.removeResource(key) }
        }
    }

    // 预加载时的缓冲上限（微秒）。
    private const val PRELOAD_US = 12_000_000L

    // 预加载是否允许：看设置与当前网络
    fun preloadAllowed(): Boolean = preloadPermitted(Prefs.preloadNext, Prefs.preloadWifiOnly, Net.current())

    class Slot(private val ctx: Context) {
        var url: String? = null
            private set
        var startMs: Long = 0L
            private set
        // Counts retries scheduled since the last load or resume; retry stops at 2.
        private var retries = 0

        // 预加载态：缓冲封到 12s，网络不允许时停止加载；promote 时解除
        @Volatile
        private var preloading = false

        // 第一帧是否已出画
        var firstFrame = false

        var view: PlayerView? = null

        // The load control reads preloading on every loading check, so load, promote and demote
        // switch modes without rebuilding the player.
        val player: ExoPlayer = ExoPlayer.Builder(ctx)
            .setLoadControl(object : DefaultLoadControl() {
                override fun shouldContinueLoading(p: LoadControl.Parameters): Boolean {
                    if (!preloading) return super.shouldContinueLoading(p)
                    // 预加载：缓冲够 12s 或网络不允许时停止加载
                    return p.bufferedDurationUs < PRELOAD_US && preloadAllowed() &&
                        super.shouldContinueLoading(p)
                }
            })
            .build()

        // preloading is set before prepare so the first loading check already uses the right cap;
        // playWhenReady stays false, so nothing plays until resume.
        fun load(u: String, startMs: Long = 0L, preload: Boolean = false) {
            preloading = preload
            url = u
            this.startMs = startMs
            retries = 0
            firstFrame = false
            player.playWhenReady = false
            player.setMediaSource(Video.source(ctx, u), startMs)
            player.prepare()
        }

        fun promote() {
            preloading = false
        }

        // Pauses and rewinds to 0, and buffering is capped at 12s again as a preload.
        fun demote() {
            preloading = true
            player.pause()
            player.seekTo(0L)
        }

        // 预加载中、网络已不允许，却仍在加载或缓冲
        fun forbidden(): Boolean =
            preloading && url != null && !preloadAllowed() &&
                (player.isLoading || player.playbackState == Player.STATE_BUFFERING)

        // A null url makes retry, resume and forbidden treat the slot as empty; stop leaves the
        // player reusable for the next load.
        fun clear() {
            url = null
            preloading = false
            firstFrame = false
            player.stop()
            player.clearMediaItems()
        }

        // 已就绪，且缓冲够 8s 或已缓冲到片尾
        fun settled(): Boolean {
            // duration is negative when unknown, hence dur > 0; e.g. dur 30000 and
            // bufferedPosition 29600 ≥ 29500 counts as settled even with under 8s ahead.
            val dur = player.duration
            return player.playbackState == Player.STATE_READY &&
                (player.totalBufferedDuration >= 8_000L ||
                    (dur > 0L && player.bufferedPosition >= dur - 500))
        }

        // 单槽自恢复：出错后最多重试 2 次，间隔递增；仍可见时才重新 prepare
        fun retry(visible: () -> Boolean): Boolean {
            // Delays are 1200ms, then 2400ms; a third call returns false. A slot hidden when the
            // delay ends uses up that attempt without prepare.
            if (url == null || retries >= 2) return false
            retries++
            Handler(player.applicationLooper).postDelayed({
                if (url != null && failed()) {
                    if (visible()) player.prepare()
                }
            }, 1_200L * retries)
            return true
        }

        // After an error this prepares again and allows two fresh retries; an ended player rewinds
        // so play starts over.
        fun resume() {
            if (url != null && failed()) {
                retries = 0
                player.prepare()
            }
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
            player.play()
        }

        fun failed(): Boolean = player.playerError != null
    }

    // 缓存上限 300MB，超出由 LRU 清理
    private const val MAX_CACHE = 300L * 1024 * 1024

    /**
     * The content type comes from the URL alone. Playlists and keys always come from upstream, so
     * only media segments are cached. FLAG_IGNORE_CACHE_ON_ERROR sends reads upstream after a
     * cache error. Chunkless preparation lets HLS prepare from playlist data where it can.
     */
    private fun source(ctx: Context, url: String): MediaSource {
        val upstream = DefaultHttpDataSource.Factory()
            .setUserAgent("GalnotixApp/${BuildConfig.VERSION_NAME} Android")
            .setConnectTimeoutMs(10_000).setReadTimeoutMs(15_000)
        val cached = CacheDataSource.Factory()
            .setCache(cache(ctx))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        val item = MediaItem.fromUri(url)
        // HLS：只有自家源的媒体分片走缓存，其余直连上游
        if (Util.inferContentTypeForUriAndMimeType(Uri.parse(url), null) ==
            C.TYPE_HLS
        ) {
            val own = ownHls(url, Prefs.apiBase)
            return HlsMediaSource.Factory(HlsDataSourceFactory {
                if (own && it == C.DATA_TYPE_MEDIA) cached.createDataSource()
                else upstream.createDataSource()
            })
                .setAllowChunklessPreparation(true)
                .createMediaSource(item)
        }
        return ProgressiveMediaSource.Factory(upstream).createMediaSource(item)
    }
}
