/*
 * Finds the zip end record in the file tail, follows its central directory offset back to the
 * signing block footer, and scans the block's pairs for BLOCK_ID, checking that value with token;
 * results are Channels with status ok, damaged, missing or error.
 */
package com.galnotix.app.stats

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.zip.CRC32

object ChannelReader {
    private const val MAGIC = "APK Sig Block 42"
    // 帧大小区间：低于 24 不可能装下"帧大小+APS 魔数"，上限防畸形值导致分配过大的缓冲区
    private const val MAX_BLOCK = 16L shl 20

    // 签名块中存放渠道标记的条目 ID
    const val BLOCK_ID = 0x71676368
    private val TOKEN = Regex("""QGC1\.[a-z0-9][a-z0-9-]{0,31}\.\d{1,9}\.[0-9a-f]{40}""")

    /**
     * I/O failures, including reads past the end of the file, become status error.
     */
    fun read(apk: File): Channel = try {
        RandomAccessFile(apk, "r").use { parse(it) }
    } catch (e: IOException) {
        Channel("error", null)
    }

    private fun parse(f: RandomAccessFile): Channel {
        // 尾部窗口已足够：最大注释 0xffff + 22 字节 EOCD
        val w = minOf(f.length(), 65557L).toInt()
        val tail = f.bytes(f.length() - w, w)

        // 从后往前找 EOCD：签名匹配且注释长度恰好延伸到文件末尾
        var eocd: Int? = null
        for (i in w - 22 downTo 0) {
            if (tail.getInt(i) == 0x06054b50 && tail.getShort(i + 20).toInt() and 0xffff == w - i - 22) { eocd = i; break }
        }
        eocd ?: return Channel("damaged", null)
        // Central directory start, read as unsigned 32-bit from offset 16.
        val cd = tail.getInt(eocd + 16).toLong() and 0xffffffffL
        // 中央目录偏移放不下签名块时视为没有签名块
        if (cd !in 32L..f.length()) return Channel("missing", null)

        // 签名块尾部：8 字节块大小 + 16 字节魔数
        val footer = f.bytes(cd - 24, 24)

        if (String(footer.array(), 8, 16, Charsets.US_ASCII) != MAGIC) return Channel("missing", null)

        val size = footer.getLong(0)
        // size excludes its own 8-byte field, so the block starts at cd - size - 8, which must not
        // be negative.
        if (size < 24 || size > MAX_BLOCK || size + 8 > cd) return Channel("damaged", null)

        // Pairs sit between the leading size field and the 24-byte footer; e.g. size 4096 and cd
        // 10000 read 4072 bytes from offset 5904.
        val pairs = f.bytes(cd - size, (size - 24).toInt())
        var p = 0
        while (p < pairs.limit()) {
            // 长度 8 字节 + ID 4 字节才够读，不够说明块已损坏
            if (pairs.limit() - p < 12) return Channel("damaged", null)
            val len = pairs.getLong(p)
            // len covers the 4-byte ID plus the value and must fit in what remains.
            if (len < 4 || len > pairs.limit() - p - 8) return Channel("damaged", null)
            if (pairs.getInt(p + 8) == BLOCK_ID) {
                val code = token(String(pairs.array(), p + 12, (len - 4).toInt(), Charsets.US_ASCII))
                return Channel(if (code != null) "ok" else "damaged", code)
            }
            // Skips the length field plus len; e.g. len 20 moves p by 28.
            p += len.toInt() + 8
        }
        return Channel("missing", null)
    }

    // 校验标记末段的 CRC32 与格式，通过则返回去掉校验段的 token
    fun token(marker: String): String? {
        val dot = marker.lastIndexOf('.')
        if (dot < 0) return null
        val body = marker.substring(0, dot)
        val crc = CRC32().also { it.update(body.toByteArray(Charsets.US_ASCII)) }.value
        // The checksum must be the body's CRC32 as 8 lowercase hex digits, zero-padded, and the
        // body must fully match TOKEN.
        return body.takeIf { marker.substring(dot + 1) == "%08x".format(Locale.US, crc) && TOKEN.matches(it) }
    }

    private fun RandomAccessFile.bytes(at: Long, n: Int) =
        ByteArray(n).apply { seek(at); readFully(this) }.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN) }
}
