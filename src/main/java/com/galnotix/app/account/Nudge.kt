/*
 * Holds the registration-prompt state and the input checks used around accounts. Nudge queues
 * moments in trigger order, due offers the queue head at most once per day string, and shown
 * commits that choice. save and load round-trip the whole state through one pipe-delimited line.
 * The standalone helpers clean invite codes, screen emails against EMAIL, adjust a reported user
 * kind, and flag device fields that match known emulator signatures.
 */
package com.galnotix.app.account

/**
 * 注册邀请的触发与节流。纯状态机，日期作参数传进来。
 *
 * trigger() 只把时刻排进队列、不做决定；due() 返回当天该提的时刻，但不动状态。
 * 真正弹出后才调用 shown()，没弹出的那个下次仍排在最前
 */
class Nudge(val done: MutableSet<Moment> = mutableSetOf(), val queue: MutableList<Moment> = mutableListOf(), var lastDay: String = "", var registered: Boolean = false) {

    /**
     * Rejects a moment that was already shown or is already queued, and any moment after
     * registration, so each moment enters the queue at most once; the return value tells whether
     * it was added.
     */
    fun trigger(m: Moment): Boolean {
        if (registered || m in done || m in queue) return false
        queue += m
        return true
    }

    /**
     * Day strings are only compared for equality, so any different string counts as a new day;
     * e.g. after shown(FAVORITE, "d1"), due("d1") is null while due("d2") returns the next queued
     * moment.
     */
    fun due(today: String): Moment? = if (registered || lastDay == today) null else queue.firstOrNull()

    /**
     * Removing m from the queue is harmless even if m was never queued, and m is still marked
     * done, so trigger ignores it afterwards.
     */
    fun shown(m: Moment, today: String) {
        queue -= m; done += m; lastDay = today
    }

    /** 注册成功：清空队列，之后不再提醒 */
    fun onRegistered() {
        // done and lastDay are kept; the registered flag alone makes trigger and due return early
        // from now on.
        registered = true
        queue.clear()
    }

    // 持久化成一行，字段以 | 分隔，时刻之间以 , 分隔
    fun save() = listOf(done.joinToString(","), queue.joinToString(","), lastDay, registered).joinToString("|")

    companion object {
        /** 解析 save() 的结果；为空或格式不对时返回全新的状态 */
        fun load(s: String?): Nudge = runCatching {
            // Empty pieces are filtered out first, so an empty field yields an empty collection
            // instead of a failing valueOf; e.g. "FIRST_OPEN||d1|false" gives done={FIRST_OPEN}
            // and an empty queue.
            fun list(part: String) = part.split(",").filter { it.isNotEmpty() }.map { Moment.valueOf(it) }
            val p = checkNotNull(s).split("|")
            Nudge(list(p[0]).toMutableSet(), list(p[1]).toMutableList(), p[2], p[3].toBoolean())
        }.getOrElse { Nudge() }
    }
}

// 邀请码：6 位字母数字，可带 -0~99 的尾号。去掉空白和全角空格，全角横线和破折号换成 -，转大写；
// 空输入返回 ""，格式不对返回 null

fun normalizeInvite(raw: String): String? {
    // Whitespace is removed everywhere, not only at the ends; e.g. " ab c123－7 " becomes
    // "ABC123-7", which then matches.
    val s = raw.trim().replace(Regex("[\\s\\u3000]"), "")
        .replace('－', '-').replace('—', '-').uppercase()
    if (s.isEmpty()) return ""
    // The suffix allows one or two digits, so "ABC123-100" and "ABC123-" both return null.
    return if (s.matches(Regex("[A-Z0-9]{6}(-[0-9]{1,2})?"))) s else null
}

/**
 * 邮箱格式检查：长度不超过 120，去掉首尾空白后匹配 EMAIL
 */
fun looksLikeEmail(s: String): Boolean = s.length <= 120 && EMAIL.matches(s.trim())

// 之前拒绝过的用户不再报成 new，改报 undetermined
fun reportKind(kind: String, refusedBefore: Boolean): String =
    if (kind == "new" && refusedBefore) "undetermined" else kind

// 按 Build 的各字段判断是否像模拟器；参数直接传入，不依赖 Build
fun emulatorLike(fingerprint: String, model: String, manufacturer: String, brand: String, device: String, product: String, hardware: String): Boolean {
    // Only fingerprint, hardware and product are lowercased; model and manufacturer use
    // case-insensitive contains, but the brand and device startsWith checks are case-sensitive.
    val fp = fingerprint.lowercase(); val hw = hardware.lowercase(); val prod = product.lowercase()
    // && binds tighter than ||, so test-keys counts only together with generic, brand and device
    // must both start with generic, and hardware must equal one set entry exactly.
    return fp.startsWith("generic") || fp.contains("emulator") || fp.contains("sdk_gphone")
        || fp.contains("/test-keys") && fp.contains("generic") || fp.contains("vbox")
        || model.contains("Emulator", true) || model.contains("Android SDK built for", true) || model.contains("sdk_gphone", true)
        || manufacturer.contains("Genymotion", true)
        || brand.startsWith("generic") && device.startsWith("generic")
        || hw in setOf("goldfish", "ranchu", "vbox86", "ttvm_x86", "nox", "android_x86")
        || prod.contains("sdk_gphone") || prod.contains("emulator") || prod.contains("vbox")
        || prod.contains("nox") || prod.contains("bluestacks")
}

// 宽松的邮箱正则，不区分大小写
private val EMAIL = Regex(
    "[a-z0-9!#\$%&'*+/=?^_`{|}~-]+(\\.[a-z0-9!#\$%&'*+/=?^_`{|}~-]+)*" +
        "@([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z][a-z0-9-]*[a-z0-9]",
    RegexOption.IGNORE_CASE,
)
