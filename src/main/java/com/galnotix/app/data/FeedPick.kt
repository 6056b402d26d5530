package com.galnotix.app.data

/**
 * 发现页无限滚动的「筛+攒」逻辑——无 Android 依赖的纯函数。
 *
 * 逐页取，跳过 [shown]（已插过）与 [keep] 不通过的条目，本批内按 slug 去重，
 * 直到攒够 [min] 或取尽所有页。
 */
suspend fun collectFeed(
    from: Int,
    shown: Set<String>,
    min: Int = 5,
    keep: (FeedItem) -> Boolean,
    fetch: suspend (Int) -> Pair<List<FeedItem>, Int?>,
): FeedBatch {
    val out = mutableListOf<FeedItem>()
    val picked = mutableSetOf<String>()   // 本批内去重（防多页重复 slug）
    var page = from
    var end = page
    while (true) {
        val r = fetch(page)
        val items = r.first
        // A null page count treats the current page as the last one.
        end = r.second ?: page
        // picked.add runs last in the chain, so only items that pass shown and keep reserve their
        // slug.
        items
            .filter { it.slug !in shown && keep(it) && picked.add(it.slug) }
            .forEach(out::add)
        // A whole page is kept before this check, so a batch can exceed min, or be empty once
        // pages run out.
        if (out.size >= min || page + 1 > end) break   // 攒够 或 取尽所有页
        page++
    }
    return FeedBatch(out, page, end)
}

/**
 * 重试退避：第 n 次（1 起）失败后的等待毫秒数，从 5s 起指数增长，上限 60s。
 */
fun retryDelayMs(fails: Int): Long =
    (5_000L shl (fails - 1).coerceIn(0, 4)).coerceAtMost(60_000L)

/**
 * 是否本站 /hls 播放链（[apiBase]/hls/...）。
 * apiBase 先 trimEnd('/')，防传入带尾斜杠时拼出双斜杠漏判。
 */
fun ownHls(url: String, apiBase: String): Boolean =
    url.startsWith(apiBase.trimEnd('/') + "/hls/")

/** 从一集列表中筛出可播集（videoUrl 非空白）。 */
fun playableEpisodes(eps: List<Episode>?): List<Episode> =
    (eps ?: emptyList())
        .filter { !it.videoUrl.isNullOrBlank() }

/**
 * 选要播的一集。
 *
 * [want] 为目标集号。优先精确集；精确集不可播 → 取集号大于 want 的第一个可播集；
 * 再无 → 兜底首个可播集；全无可播 → null。
 */
fun pickEpisode(eps: List<Episode>?, want: Int): Episode? {
    val playable = playableEpisodes(eps)
    return playable.firstOrNull { it.number == want }
        ?: playable.firstOrNull { it.number > want }
        ?: playable.firstOrNull()
}
