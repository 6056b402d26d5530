/*
 * since = -1 marks paused, and a repeated set(true) keeps the first start time. For example, start
 * at 100, pause at 400 and resume at 500: elapsed at 600 is 400.
 */
package com.galnotix.app.data

/** 累计实际播放时长：set(true) 起算，set(false) 累加。时钟由 now 注入 */
class PlayClock(private val now: () -> Long) {
    private var total = 0L
    private var since = -1L
    fun set(playing: Boolean) { if (playing) { if (since < 0) since = now() } else if (since >= 0) { total += now() - since; since = -1 } }
    fun reset() { total = 0; since = -1 }
    fun elapsed(): Long = total + if (since >= 0) now() - since else 0
}
