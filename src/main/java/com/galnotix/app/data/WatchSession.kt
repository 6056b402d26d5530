/*
 * Tracks one open slug and episode, plus whether it is playing and has changed. active returns the
 * key only when both hold, and begin and seeked mark a change. settle clears the mark, so active
 * stays null until the next begin or seeked.
 */
package com.galnotix.app.data

// 进度上报节制（活跃+脏）：只在播放中且有变化时才上报。
class WatchSession {
    private var key: Pair<String, Int>? = null
    private var playing = false
    private var dirty = false

    fun open(slug: String, episode: Int) {
        key = slug to episode
        playing = false
        dirty = false
    }

    fun close() {
        key = null
        playing = false
        dirty = false
    }

    // true = 刚开始播放
    fun begin(): Boolean {
        if (key == null) return false
        dirty = true
        val first = !playing
        playing = true
        return first
    }

    // 手动拖了进度也算有变化
    fun seeked() {
        dirty = true
    }

    // 清除变化标记
    fun settle() {
        dirty = false
    }

    // 播放中且有变化时返回当前片与集，否则 null
    val active: Pair<String, Int>?
        get() = key?.takeIf { playing && dirty }
}
