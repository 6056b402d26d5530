/*
 * Measures how long the app's pages stay in the foreground. Pages call started and stopped to keep
 * a count, and tick is polled to report a segment each time 30 seconds have passed. end reports
 * what remains and then calls leave. A stop during recreation opens a 2-second grace window. A new
 * started call cancels it; otherwise tick settles the time at the moment the page disconnected.
 */
package com.galnotix.app.stats

/**
 * 可见时长计时器。
 *
 * [pages] 记前台页面数,全部停下时结算并调用 leave。重建(横竖屏)时不立刻
 * 结算,先记下断开的时刻,2 秒内重新 started 就接着算,超过则按断开时刻结算。
 * 每满 30 秒切一段交给 segment,单段最多 10 分钟。
 */
class VisibleClock(
    private val now: () -> Long,
    private val enter: () -> Unit,
    private val segment: (Long) -> Unit,
    private val leave: () -> Unit,
) {
    /** 处于前台的页面数。 */
    private var pages = 0

    /** 掐表的起点,-1 为没在掐。 */
    private var since = -1L

    /** 重建宽限:非负表示前台断开的时刻,-1 为不在宽限中。 */
    private var gapAt = -1L

    val visible: Boolean get() = since >= 0L

    fun started() {
        pages++
        gapAt = -1L
        if (since < 0) {
            since = now()
            enter()
        }
    }

    /**
     * @param recreating 这次停下是因为页面重建,此时只开宽限,不立刻结算。
     */
    fun stopped(recreating: Boolean) {
        pages = (pages - 1).coerceAtLeast(0)
        if (pages <= 0 && since >= 0L) {
            // Only the last page stopping ends the span. With recreating true, settlement waits
            // for tick or for the next started call.
            if (recreating) gapAt = now() else end(now())
        }
    }

    /** 起点从现在再算;宽限中的断开时刻也一并挪到现在。 */
    fun restart() {
        if (since >= 0L) {
            since = now()
            if (gapAt >= 0L) gapAt = since
        }
    }

    /**
     * 定时调用。宽限超过 2 秒就按断开时刻结算;否则每满 30 秒切一段。
     */
    fun tick() {
        if (since < 0L) return
        val t = now()
        if (gapAt >= 0L) {
            // Example: the gap opens at 10000 and tick runs at 12001. Since 2001 > 2000, time is
            // settled up to 10000, so the gap itself is not counted.
            if (t - gapAt > 2000L) end(gapAt)
        } else if (t - since >= 30_000L) {
            cut(t)
            since = t
        }
    }

    private fun cut(at: Long) {
        // The cap is 600000 ms, so a segment after a long stall counts at most 10 minutes.
        val ms = (at - since).coerceAtMost(600_000L)
        if (ms > 0) segment(ms)
    }

    private fun end(at: Long) {
        cut(at)
        since = -1L
        gapAt = -1L
        leave()
    }
}

/**
 * 一段时长 [ms] 在 [end] 结束时,其开始是否早于 [since](留 50 毫秒余量)。
 */
fun startedBefore(end: Long, ms: Long, since: Long): Boolean {
    // Example: end 10000 and ms 3000 give a start of 7000. With since 7100, 7000 < 7050 returns
    // true. With since 7040, 7000 < 6990 returns false.
    return end - ms < since - 50L
}
