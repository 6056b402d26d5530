package com.galnotix.app.account

/**
 * 注册邀请的触发与节流。纯状态机，日期作参数传进来。
 *
 * trigger() 只把时刻排进队列、不做决定；due() 返回当天该提的时刻，但不动状态。
 * 真正弹出后才调用 shown()，没弹出的那个下次仍排在最前
 */
class Nudge(val done: MutableSet<Moment> = mutableSetOf(), val queue: MutableList<Moment> = mutableListOf(), var lastDay: String = "", var registered: Boolean = false) {

    fun trigger(m: Moment): Boolean {
        if (registered || m in done || m in queue) return false
        queue += m
        return true
    }

    /**
     * At most one nudge per day: once shown() records today, nothing is due until the date string
     * changes.
     */
    fun due(today: String): Moment? = if (registered || lastDay == today) null else queue.firstOrNull()

    fun shown(m: Moment, today: String) {
        queue -= m; done += m; lastDay = today
    }

    /** 注册成功：清空队列，之后不再提醒 */
    fun onRegistered() {
        registered = true
        queue.clear()
    }

    // 持久化成一行，字段以 | 分隔，时刻之间以 , 分隔
    fun save() = listOf(done.joinToString(","), queue.joinToString(","), lastDay, registered).joinToString("|")

    companion object {
        /** 解析 save() 的结果；为空或格式不对时返回全新的状态 */
        fun load(s: String?): Nudge = runCatching {
            // Splitting an empty part gives one empty string, which is dropped before valueOf.
            fun list(part: String) = part.split(",").filter { it.isNotEmpty() }.map { Moment.valueOf(it) }
            // A null input, too few fields or an unknown moment name all throw here and yield a
            // fresh Nudge.
            val p = checkNotNull(s).split("|")
            Nudge(list(p[0]).toMutableSet(), list(p[1]).toMutableList(), p[2], p[3].toBoolean())
        }.getOrElse { Nudge() }
    }
}
