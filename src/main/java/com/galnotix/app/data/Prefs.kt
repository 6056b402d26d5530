/*
 * Keeps the app's local state in one SharedPreferences file. Lists and maps are stored as Gson
 * JSON strings, and flags and numbers as native preference values. init must run before any other
 * member because sp is lateinit, and init also loads the seen map. Watch history, likes,
 * favorites, hidden marks and search history are read and parsed again on every call, and each
 * write replaces the whole JSON value. Only the seen map is cached in memory, guarded by the
 * object's lock, and pushWatch feeds it by marking a drama seen before recording the watch.
 */
package com.galnotix.app.data

import android.content.Context
import android.content.SharedPreferences
import com.galnotix.app.BuildConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/** 极简本地存储：搜索历史 + 观看历史（最多 60 条）+ 点赞/收藏 + 已看标记 + 设置项。 */
object Prefs {
    /**
     * Assigned only in init; touching any stored value before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences
    private val gson = Gson()

    /**
     * Holds the same map instance that markSeen mutates, so it is read and replaced only inside
     * the synchronized methods.
     */
    @Volatile
    private var seenCache: LinkedHashMap<String, Long>? = null

    /**
     * pos and dur default to 0, which resumable turns into "start from the beginning".
     */
    data class Watch(val card: DramaCard, val episode: Int, val at: Long, val pos: Long = 0L, val dur: Long = 0L)

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("galnotix", Context.MODE_PRIVATE)
        /**
         * Builds the seen cache now, so the first-run import from watch history happens at startup
         * rather than on a later lookup.
         */
        seenMap()
    }

    /**
     * The setter trims the value and ensures a trailing slash, so "v1 " is saved as "v1/". The
     * getter uses the build default only when nothing has been saved.
     */
    var apiBase: String
        get() = sp.getString("api_base", null) ?: BuildConfig.DEFAULT_API_BASE
        set(v) = sp.edit().putString("api_base", v.trim().let { if (it.endsWith("/")) it else "$it/" }).apply()

    fun searchHistory(): List<String> = readList("search_history")

    fun pushSearch(kw: String) {
        val k = kw.trim()
        if (k.isEmpty()) return
        // Moves the keyword to the front, drops its older copy and keeps 12. For example, pushing
        // "b" onto ["a","b","c"] gives ["b","a","c"].
        writeList("search_history", (listOf(k) + searchHistory().filter { it != k }).take(12))
    }

    fun clearSearch() = sp.edit().remove("search_history").apply()

    fun watchHistory(): List<Watch> {
        // A missing key or unparsable JSON gives an empty list instead of an error.
        val raw = sp.getString("watch_history", null) ?: return emptyList()
        return try {
            val t = object : TypeToken<List<Watch>>() {}.type
            gson.fromJson<List<Watch>>(raw, t) ?: emptyList()
        } catch (e: Throwable) {
            emptyList()
        }
    }

    fun pushWatch(card: DramaCard, episode: Int) {
        markSeen(card.slug)
        val history = watchHistory()
        val prev = history.firstOrNull { it.card.slug == card.slug && it.episode == episode }
        // 同一集已记录的播放位置随新记录保留
        val item = Watch(card, episode, System.currentTimeMillis(), prev?.pos ?: 0L, prev?.dur ?: 0L)
        // Keeps at most one entry per drama, whatever the episode, and caps the list at 60, newest
        // first. Because of this, prev is found only when the newest entry for that drama is this
        // same episode. Moving from episode 3 to 4 discards episode 3's saved position.
        val list = (listOf(item) + history.filter { it.card.slug != card.slug }).take(60)
        sp.edit().putString("watch_history", gson.toJson(list)).apply()
    }

    fun clearWatch() = sp.edit().remove("watch_history").apply()

    /** 写回某集的播放位置；只更新已在浏览记录中的那一条。 */
    fun savePosition(slug: String, episode: Int, pos: Long, dur: Long) {
        val list = watchHistory()
        val i = list.indexOfFirst { it.card.slug == slug && it.episode == episode }
        // Ignores positions for an episode that is no longer the drama's entry, for example after
        // a newer episode replaced it.
        if (i < 0) return
        writeWatch(list.toMutableList().apply { set(i, get(i).copy(pos = pos, dur = dur)) })
    }

    /** 续播位（开关关闭一律从头播；不在可续播区间返回 0）。 */
    fun resumePosition(slug: String, episode: Int): Long =
        if (!resumePlay) 0L
        else watchHistory().firstOrNull { it.card.slug == slug && it.episode == episode }
            ?.let { resumable(it.pos, it.dur) } ?: 0L

    /** 从浏览记录删除（批量）。点赞/收藏不受影响。 */
    fun removeWatch(slugs: Set<String>) =
        writeWatch(watchHistory().filter { it.card.slug !in slugs })

    /** 被隐藏的点赞/收藏条目，格式为 "kind:slug"。 */
    private fun hiddenMarks(): Set<String> {
        val raw = sp.getString("hidden_marks", null)
        val set = if (raw != null) {
            try {
                gson.fromJson<LinkedHashSet<String>>(raw, object : TypeToken<LinkedHashSet<String>>() {}.type)
            } catch (e: Throwable) {
                null
            }
        } else null
        // Corrupt or missing data counts as nothing hidden.
        return set ?: emptySet()
    }

    /** 从点赞/收藏列表中隐藏（不删除原记录）。 */
    fun hideMarks(kind: String, slugs: Set<String>) {
        // The set union collapses duplicate marks. Hiding only adds to this set, and only setMark
        // removes from it.
        sp.edit().putString("hidden_marks", gson.toJson(hiddenMarks() + slugs.map { "$kind:$it" })).apply()
    }

    private fun listed(kind: String): List<DramaCard> {
        val hidden = hiddenMarks()
        // Hidden cards stay stored, so isLiked and isFavorite still report them as on.
        return cards(kind).filter { "$kind:${it.slug}" !in hidden }
    }

    private fun writeWatch(list: List<Watch>) {
        sp.edit().putString("watch_history", gson.toJson(list)).apply()
    }

    /** 是否是观看历史里最新的那一条。 */
    fun isLatest(slug: String, episode: Int): Boolean =
        watchHistory().firstOrNull()?.let { it.card.slug == slug && it.episode == episode } == true

    /** 观看历史中的集数进度，没看过返回 null。 */
    fun lastEpisode(slug: String): Int? = watchHistory().firstOrNull { it.card.slug == slug }?.episode

    /**
     * The preference key is the kind name itself, such as "liked" or "favorites".
     */
    private fun cards(key: String): List<DramaCard> {
        val raw = sp.getString(key, null) ?: return emptyList()
        return try {
            val t = object : TypeToken<List<DramaCard>>() {}.type
            gson.fromJson<List<DramaCard>>(raw, t) ?: emptyList()
        } catch (e: Throwable) {
            emptyList()
        }
    }

    fun liked(): List<DramaCard> = listed("liked")
    fun favorites(): List<DramaCard> = listed("favorites")
    fun isLiked(slug: String) = cards("liked").any { it.slug == slug }
    fun isFavorite(slug: String) = cards("favorites").any { it.slug == slug }

    /** 每日催更：今天催过这部吗（一天一部一次，换集不刷新；跨天自然重开）。 */
    fun urgedToday(slug: String): Boolean =
        sp.getString("urge_$slug", null) == today()

    /**
     * Stores the local date under a per-drama key. urgedToday matches only while that date equals
     * today, so the check reopens after midnight. These keys are never removed.
     */
    fun markUrged(slug: String) {
        sp.edit().putString("urge_$slug", today()).apply()
    }

    /**
     * Formats in the device's default time zone; Locale.US keeps the digits ASCII.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** on 且非 rollback 时同时取消该条的隐藏标记。 */
    fun setMark(kind: String, card: DramaCard, on: Boolean, rollback: Boolean = false) {
        // Removing any existing copy first means turning a mark on moves the card to the front.
        // The list is capped at 200 entries.
        val list = cards(kind).filterNot { it.slug == card.slug }
        val editor = sp.edit().putString(kind, gson.toJson(if (on) (listOf(card) + list).take(200) else list))
        // The hidden-mark removal goes into the same editor, so both changes are applied together.
        // A rollback leaves hidden marks as they were.
        if (on && !rollback) {
            editor.putString("hidden_marks", gson.toJson(hiddenMarks() - "$kind:${card.slug}"))
        }
        editor.apply()
    }

    /** 已看过的剧（slug → 首次看到的时间），首次使用时从观看历史导入，旧记录在前。 */
    @Synchronized
    private fun seenMap(): LinkedHashMap<String, Long> {
        // Returns the live mutable map, so callers outside the lock must only read it.
        seenCache?.let { return it }
        val raw = sp.getString("feed_seen", null)
        val m = if (raw != null) {
            (try {
                // When parsing fails, the result is an empty map that is not written back, because
                // raw is non-null.
                gson.fromJson<LinkedHashMap<String, Long>>(raw, object : TypeToken<LinkedHashMap<String, Long>>() {}.type)
            } catch (e: Throwable) {
                null
            }) ?: LinkedHashMap()
        } else {
            // Imports history oldest first, so insertion order runs from old to new. Each
            // timestamp is the last watch time in history, not a true first sighting.
            LinkedHashMap<String, Long>().also { map ->
                watchHistory().asReversed().forEach { map[it.card.slug] = it.at }
            }
        }
        seenCache = m
        // Persists only a freshly imported map.
        if (raw == null) sp.edit().putString("feed_seen", gson.toJson(m)).apply()
        return m
    }

    fun isSeen(slug: String): Boolean = seenMap().containsKey(slug)

    fun seenCount(): Int = seenMap().size

    fun seenAt(slug: String): Long = seenMap()[slug] ?: 0L

    /** 记为已看；最多保留 2000 条，超出时丢弃最早的。 */
    @Synchronized
    fun markSeen(slug: String) {
        val m = seenMap()
        // A slug already present keeps its first timestamp, and nothing is written.
        if (m.containsKey(slug)) return
        m[slug] = System.currentTimeMillis()
        // keys.first() is the oldest insertion, so adding the 2001st slug evicts the earliest one.
        while (m.size > 2000) m.remove(m.keys.first())
        sp.edit().putString("feed_seen", gson.toJson(m)).apply()
    }

    @Synchronized
    fun clearSeen() {
        // Stores "{}" instead of removing the key. raw therefore stays non-null, and a later start
        // does not re-import watch history.
        seenCache = LinkedHashMap()
        sp.edit().putString("feed_seen", "{}").apply()
    }

    private fun readList(key: String): List<String> {
        val raw = sp.getString(key, null) ?: return emptyList()
        // Corrupt JSON reads as an empty list.
        return try { gson.fromJson<List<String>>(raw, object : TypeToken<List<String>>() {}.type) ?: emptyList() }
        catch (e: Throwable) { emptyList() }
    }

    private fun writeList(key: String, v: List<String>) {
        sp.edit().putString(key, gson.toJson(v)).apply()
    }

    // ── 播放设置 ───────────────────────────────
    private fun flag(key: String, def: Boolean) = sp.getBoolean(key, def)
    private fun setFlag(key: String, v: Boolean) = sp.edit().putBoolean(key, v).apply()

    /**
     * Defaults to on when the preference has never been set.
     */
    var autoNext: Boolean
        get() = flag("auto_next", true)
        set(v) = setFlag("auto_next", v)

    /** 后台预加载 N+1 */
    var preloadNext: Boolean
        get() = flag("preload_next", true)
        set(v) = setFlag("preload_next", v)

    /** 仅 Wi-Fi 才预加载（流量党） */
    var preloadWifiOnly: Boolean
        get() = flag("preload_wifi", false)
        set(v) = setFlag("preload_wifi", v)

    /** 从上次看到的位置继续播放 */
    var resumePlay: Boolean
        get() = flag("resume_play", true)
        set(v) = setFlag("resume_play", v)

    /** 续播落点可用：落在 [5s, dur-8s] 内才有意义（片尾 <8s 处续播秒切片尾、表现像没续上）。 */
    fun resumable(pos: Long, dur: Long): Long =
        if (pos >= 5_000L && dur > 0 && pos <= dur - 8_000) pos else 0L

    /** 默认倍速 */
    var defaultSpeed: Float
        get() = sp.getFloat("default_speed", 1.0f)
        set(v) = sp.edit().putFloat("default_speed", v).apply()

    /** 已读公告的 id */
    var readMessage: String
        get() = sp.getString("read_message", "") ?: ""
        set(v) = sp.edit().putString("read_message", v).apply()

    /** 头像索引 */
    var avatar: Int
        get() = sp.getInt("avatar", 0)
        set(v) = sp.edit().putInt("avatar", v).apply()

    /** 自定义昵称（≤20 字）。 */
    var nickname: String
        get() = sp.getString("nickname", "") ?: ""
        set(v) = sp.edit().putString("nickname", v.trim().take(20)).apply()

}
