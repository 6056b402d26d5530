/*
 * Keeps events in an insertion-ordered map keyed by id, loaded lazily from a file of one JSON
 * event per line; add appends a line, while trimming, remove and clear rewrite the whole file.
 */
package com.galnotix.app.stats

import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedHashMap

// 持久事件队列：一行一个 JSON 事件写入本地文件
class EventQueue(private val file: File, private val max: Int = 5000) {
    private val gson = Gson()
    private var loaded: LinkedHashMap<String, Event>? = null
    private val items get() = loaded ?: read().also { loaded = it }

    /**
     * Unreadable files and bad lines are skipped; Gson can leave non-null fields null, hence the
     * checks; a repeated id keeps its last value.
     */
    private fun read(): LinkedHashMap<String, Event> = LinkedHashMap<String, Event>().apply {
        (runCatching { if (file.exists()) file.readLines() else emptyList() }.getOrNull() ?: emptyList())
            .forEach { line ->
                runCatching { gson.fromJson(line, Event::class.java) }.getOrNull()
                    ?.takeIf { it.id != null && it.type != null && it.session != null && it.boot != null }
                    ?.let { put(it.id, it) }
            }
    }

    val size: Int
        get() = items.size

    fun add(e: Event) {
        items[e.id] = e
        if (items.size > max) {
            // 超出上限时丢弃最早的非 activate 事件，多裁掉十分之一留出余量
            items.values.filter { it.type != "activate" }.take(items.size - max + max / 10).forEach { items.remove(it.id) }
            rewrite()
        } else {
            runCatching {
                FileOutputStream(file, true).use { it.write((gson.toJson(e) + "\n").toByteArray()) }
            }
        }
    }

    fun first(n: Int): List<Event> = items.values.take(n)

    fun remove(ids: Collection<String>) {
        // Rewrites only if at least one id was present.
        if (ids.count { items.remove(it) != null } > 0) rewrite()
    }

    fun clear() { loaded = linkedMapOf(); rewrite() }

    private fun rewrite() {
        if (items.isEmpty()) {
            // If deletion fails, the file is overwritten empty instead.
            if (file.exists() && !file.delete()) writeAtomic(file, "")
        } else writeAtomic(file, items.values.joinToString("") { gson.toJson(it) + "\n" })
    }
}
