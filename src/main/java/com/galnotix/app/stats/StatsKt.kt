@file:JvmName("StatsKt")

package com.galnotix.app.stats

import java.io.File
import java.security.SecureRandom

/** Replaces [file] whole through a temporary file and a rename; false on failure. */
fun writeAtomic(file: File, text: String): Boolean = runCatching {
    val tmp = File(file.parentFile, file.name + ".tmp")
    tmp.writeText(text)
    if (!tmp.renameTo(file)) {
        tmp.delete()
        error("rename failed")
    }
}.isSuccess

/** A random 64-character hex secret. */
fun newSecret(): String =
    ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

/**
 * The event's age in ms on the trusted clock at [now] (elapsed realtime of boot [boot]): directly
 * within one boot, else through both boots' anchors (server time minus elapsed realtime). Null when
 * an anchor is missing or the result is negative.
 */
fun eventAge(event: Event, boot: String, now: Long, anchors: Map<String, Long>): Long? {
    val age = if (event.boot == boot) now - event.elapsed else {
        val then = anchors[event.boot] ?: return null
        val current = anchors[boot] ?: return null
        (current + now) - (then + event.elapsed)
    }
    return age.takeIf { it >= 0 }
}

/**
 * The install's kind: "new" only for a first install after [epochMs] that was never updated and
 * found no data from before; "existing" for one that was there before; "undetermined" when the
 * install times can't be read.
 */
fun classifyInstall(hasOldData: Boolean, firstInstallTime: Long, lastUpdateTime: Long, epochMs: Long): String = when {
    firstInstallTime <= 0L || lastUpdateTime < firstInstallTime -> "undetermined"
    hasOldData || firstInstallTime < epochMs || lastUpdateTime != firstInstallTime -> "existing"
    else -> "new"
}

/**
 * Whether the app's folders hold files from before this start. What the app writes itself by then
 * is not counted: the stats engine's no_backup/stats, the runtime's code_cache and the lib link.
 */
fun hasOldData(dataDir: File, cacheDir: File): Boolean = listOf(dataDir, cacheDir).distinct().any { root ->
    root.walkTopDown()
        .onEnter { it == root || !(it.name == "code_cache" || it.name == "lib" || (it.name == "stats" && it.parentFile?.name == "no_backup")) }
        .any { it.isFile }
}
