/*
 * Tests the stats pipeline on the JVM: StatsEngine's sending, backoff, identity and deletion
 * handling, EventQueue persistence, ChannelReader on hand-built APK files, PlayTracker timing, and
 * the install and event-age helpers. A fake Transport records each call's path and event count and
 * replies through the replaceable answer lambda. On a 200 reply it rewrites the placeholder ack
 * ids into the ids that were really sent, so the engine sees its own events acknowledged. Time
 * comes from the now field. All engines built in one test share one temp directory, so a new
 * engine shows what would survive a process restart.
 */
package com.galnotix.app.rules

import com.galnotix.app.stats.Channel
import com.galnotix.app.stats.ChannelReader
import com.galnotix.app.stats.DeleteResult
import com.galnotix.app.stats.Event
import com.galnotix.app.stats.EventQueue
import com.galnotix.app.stats.PlayEvent
import com.galnotix.app.stats.PlayTracker
import com.galnotix.app.stats.Reply
import com.galnotix.app.stats.StatsEngine
import com.galnotix.app.stats.Transport
import com.galnotix.app.stats.classifyInstall
import com.galnotix.app.stats.eventAge
import com.galnotix.app.stats.hasOldData
import com.google.gson.JsonParser
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.zip.CRC32
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StatsRulesTest {
    private val dir = Files.createTempDirectory("stats").toFile()
    private var now = 1_000L
    private val sent = mutableListOf<Pair<String, Int>>()   // path, number of events
    private var answer: (String, Int) -> Reply = { _, n -> ok(n) }

    /**
     * ok builds a success body with server_time, enabled and n placeholder acks, ID0 to ID(n−1).
     */
    private fun ok(n: Int) = Reply(200, """{"data":{"server_time":5000000,"enabled":true,"ack":[${(0 until n).joinToString { "\"ID$it\"" }}]}}""")

    private val transport = Transport { path, json ->
        val events = json?.let { JsonParser.parseString(it).asJsonObject.getAsJsonArray("events") }
        sent += path to (events?.size() ?: 0)
        // acks name the ids actually sent
        val r = answer(path, events?.size() ?: 0)
        // Placeholder IDk is replaced by the id of event k in the request body; non-200 replies,
        // and calls without events, pass through unchanged.
        if (events != null && r.code == 200) Reply(200, r.body.replace(Regex("ID(\\d+)")) { events[it.groupValues[1].toInt()].asJsonObject["id"].asString }) else r
    }

    /**
     * engine passes the fixed values "b1", 15 and "1.2.0", and an install lookup that returns new
     * with a missing channel.
     */
    private fun engine() = StatsEngine(dir, transport, "b1", { now }, 15, "1.2.0") { "new" to Channel("missing", null) }
    /**
     * event stamps each event with the engine's session for the current time.
     */
    private fun event(e: StatsEngine, id: String, type: String = "foreground") = Event(id, type, e.sessionFor(now), 15, "b1", now)

    @Test
    fun failuresBackOffAndHonourRetryAfter() {
        val e = engine()
        e.record(event(e, "a"))
        answer = { _, _ -> Reply(500) }
        // Two 500s in a row double the wait from 30 s to 60 s; the following 429 with Retry-After
        // 120 waits 120 s.
        assertEquals(30_000L, e.flush(true))
        now += 30_000
        assertEquals(60_000L, e.flush(true))
        now += 60_000
        answer = { _, _ -> Reply(429, "", 120) }
        assertEquals(120_000L, e.flush(true))
        now += 120_000
        answer = { _, _ -> Reply(503, "", 99_999) }
        assertEquals(3_600_000L, e.flush(true))                 // Retry-After is held to an hour
        now += 10
        answer = { _, _ -> Reply(0) }
        assertEquals(3_599_990L, e.flush(true))                 // still inside the window
        now += 3_600_000
        e.flush(true)                                           // unreachable
        // retrySoon clears the offline backoff, so the next flush sends at once and the queue
        // empties.
        e.retrySoon()
        answer = { _, n -> ok(n) }
        assertNull(e.flush(true))                               // offline backoff dropped at once
        assertEquals(0, e.pending)
    }

    @Test
    fun tooLargeBatchesAreHalvedAndAStubbornEventDropped() {
        val e = engine()
        // Sixty events are queued, and any events request holding more than 10 is answered 413.
        repeat(60) { e.record(event(e, "e$it", if (it == 0) "poison" else "foreground")) }
        answer = { path, n -> if (path.endsWith("events") && n > 10) Reply(413) else ok(n) }
        assertNull(e.flush(true))
        // The first batch holds 50, and each 413 halves it with integer division, 50, 25, 12, 6,
        // until it fits; all 60 events are then sent.
        assertEquals(listOf(50, 25, 12, 6), sent.filter { it.first.endsWith("events") }.map { it.second }.take(4))
        assertEquals(0, e.pending)
        e.record(event(e, "lone"))
        // A 422 on a single event cannot be split further, so the event is dropped and nothing
        // stays pending.
        answer = { path, n -> if (path.endsWith("events")) Reply(422) else ok(n) }
        assertNull(e.flush(true))
        assertEquals(0, e.pending)
    }

    @Test
    fun refusedIdentityIsReplacedAndDeletionsAreReported() {
        val e = engine()
        val first = e.state.id
        e.record(event(e, "x"))
        // A 410 on events makes the engine replace its id, set the kind to reset and drop the
        // queued events.
        answer = { path, n -> if (path.endsWith("events")) Reply(410) else ok(n) }
        assertNull(e.flush(true))
        assertNotEquals(first, e.state.id)
        assertEquals("reset", e.state.kind)
        assertEquals(0, e.pending)
        answer = { _, _ -> Reply(200, """{"data":{"deleted":true}}""") }
        // deleteMine maps a deleted body to DONE, a 403 to REFUSED with its counter, and a 500 to
        // WAITING; the waiting state is stored, so a fresh engine on the same directory still sees
        // it.
        assertEquals(DeleteResult.DONE, e.deleteMine())
        answer = { _, _ -> Reply(403) }
        assertEquals(DeleteResult.REFUSED, e.deleteMine())
        assertEquals(1, e.deletesRefused)
        answer = { _, _ -> Reply(500) }
        assertEquals(DeleteResult.WAITING, e.deleteMine())
        assertEquals(1, engine().deletesWaiting)               // kept across processes
    }

    @Test
    fun activationIsRecordedOnceAndAnAskedOffSurvivesDeath() {
        val e = engine()
        // Activation is recorded once per directory: a second call, or a call from a fresh engine,
        // adds nothing.
        e.activateOnce { event(e, "act", "activate") }
        e.activateOnce { event(e, "act2", "activate") }
        assertEquals(1, e.pending)
        val again = engine()
        again.activateOnce { event(again, "act3", "activate") }
        assertEquals(1, again.pending)
        again.askOff()                                          // the process dies before setUserOn
        // askOff stops collecting at once; a new engine reads userOn as false with nothing
        // pending, and no off file remains.
        assertFalse(again.collecting)
        val next = engine()
        assertFalse(next.state.userOn)
        assertEquals(0, next.pending)
        assertFalse(File(dir, "off").exists())
    }

    @Test
    fun eventQueuePersistsCapsAndSkipsBrokenLines() {
        val f = File(dir, "q.jsonl")
        val q = EventQueue(f, max = 10)
        q.add(Event("act", "activate", "s", 15, "b", 0))
        // Trace: act and e0 to e8 fill the queue to 10. e9 drops e0 and e1, and e11 drops e2 and
        // e3, which leaves act and e4 to e11.
        repeat(12) { q.add(Event("e$it", "x", "s", 15, "b", it.toLong())) }
        assertEquals(listOf("act", "e4", "e5"), q.first(3).map { it.id })     // oldest non-activate dropped, a tenth more
        // On reload, a junk line and a line without the needed fields are skipped, so the size
        // still matches.
        f.appendText("not json\n{\"id\":\"half\"}\n")
        val back = EventQueue(f, max = 10)
        assertEquals(q.size, back.size)
        // remove and clear write to the file, so a fresh queue on the same file sees e5 first and
        // then nothing.
        back.remove(listOf("act", "e4"))
        assertEquals("e5", EventQueue(f).first(1).single().id)
        back.clear()
        assertEquals(0, EventQueue(f).size)
    }

    /**
     * apk writes a small file: 40 filler bytes, an APK signing block with one id-value pair whose
     * id is BLOCK_ID only when a marker is given, and an end-of-central-directory record. That
     * record puts the central directory right after the block and carries a comment of the given
     * length.
     */
    private fun apk(marker: String?, magic: String = "APK Sig Block 42", comment: Int = 0): File {
        fun le(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
        val value = marker?.toByteArray() ?: ByteArray(0)
        val pair = le(12 + value.size).putLong(4L + value.size).putInt(if (marker != null) ChannelReader.BLOCK_ID else 7).put(value).array()
        val size = pair.size + 24L
        // The block's size field counts everything after itself: the pair, the second size field
        // and the 16-byte magic.
        val block = le(8 + pair.size + 24).putLong(size).put(pair).putLong(size).put(magic.toByteArray()).array()
        val head = ByteArray(40) { 1 }
        val cd = head.size + block.size
        val eocd = le(22 + comment).putInt(0x06054b50).putInt(0).putShort(0).putShort(0).putInt(0).putInt(cd).putShort(comment.toShort()).array()
        return File(dir, "a.apk").apply { writeBytes(head + block + eocd) }
    }

    /**
     * marker appends a dot and the body's CRC32 as eight lowercase hex digits.
     */
    private fun marker(body: String) = body + "." + "%08x".format(CRC32().apply { update(body.toByteArray()) }.value)

    @Test
    fun channelReaderFindsTheSignedMarker() {
        val body = "QGC1.abc.7." + "ab".repeat(20)
        val ok = ChannelReader.read(apk(marker(body), comment = 5))
        // An ok read gives the token without its CRC, and getCode returns the second dot-separated
        // field.
        assertEquals("ok", ok.state); assertEquals(body, ok.token); assertEquals("abc", ok.getCode())
        assertEquals("damaged", ChannelReader.read(apk("$body.ffffffff")).state)   // CRC mismatch
        // An upper-case code is damaged even with a matching CRC; a wrong magic reads as missing;
        // a file with no EOCD is damaged; a file that does not exist gives error.
        assertEquals("damaged", ChannelReader.read(apk(marker("QGC1.ABC.7." + "ab".repeat(20)))).state)
        assertEquals("missing", ChannelReader.read(apk(null)).state)
        assertEquals("missing", ChannelReader.read(apk(marker(body), magic = "APK Sig Block 41")).state)
        assertEquals("damaged", ChannelReader.read(File(dir, "z").apply { writeBytes(ByteArray(100)) }).state)   // no EOCD
        assertEquals("error", ChannelReader.read(File(dir, "none.apk")).state)
    }

    @Test
    fun playTrackerTimesStartupAndKeepsStallsInTheirPlay() {
        val events = mutableListOf<PlayEvent>()
        val t = PlayTracker({ now }, { 500L }, { 2_000L }, { 7 }) { events += it }
        t.open(1, 1, explore = false); t.request()
        // Buffering before the first frame is part of startup, not a stall, so the first startup
        // lasts 300 ms from the request.
        now += 300; t.buffering(true)               // before the first frame it is no stall
        t.firstFrame(); t.buffering(false)
        // A stall still open when the next play opens gives no event, and the later
        // buffering(false) does not count against the new play.
        t.buffering(true)                           // still stalled when the play closes
        t.open(1, 2, explore = false); t.request(); now += 50; t.firstFrame()
        t.buffering(false)
        assertEquals(listOf("startup" to 300L, "startup" to 50L), events.map { it.type to it.ms })
        // Each open starts a new play.
        assertNotEquals(events[0].play, events[1].play)
    }

    @Test
    fun installKindAndEventAge() {
        val epoch = 1_000_000L
        // With the flag false, two equal times after the epoch give new. A true flag, times before
        // the epoch or two different times give existing, and zero times give undetermined.
        assertEquals("new", classifyInstall(false, epoch + 5, epoch + 5, epoch))
        assertEquals("existing", classifyInstall(true, epoch + 5, epoch + 5, epoch))
        assertEquals("existing", classifyInstall(false, epoch - 5, epoch - 5, epoch))
        assertEquals("existing", classifyInstall(false, epoch + 5, epoch + 9, epoch))
        assertEquals("undetermined", classifyInstall(false, 0, 0, epoch))
        val data = File(dir, "data").apply { mkdirs() }
        File(data, "no_backup/stats").mkdirs(); File(data, "no_backup/stats/state.json").writeText("{}")
        File(data, "code_cache").mkdirs(); File(data, "code_cache/x").writeText("x")
        // Files the app writes itself, the stats state and code_cache, do not count as old data; a
        // shared_prefs file does.
        assertFalse(hasOldData(data, File(data, "cache")))          // what the app wrote itself
        File(data, "shared_prefs").mkdirs(); File(data, "shared_prefs/old.xml").writeText("<map/>")
        assertTrue(hasOldData(data, File(data, "cache")))
        val e = Event("a", "t", "s", 15, "b1", 400)
        // With a matching tag, the age is 1000 − 400 = 600. With a different tag, the gap between
        // the two mapped values, 59000 − 50000, is added, giving 9600. No mapped value for the
        // event's own tag gives null.
        assertEquals(600L, eventAge(e, "b1", 1_000, emptyMap()))
        assertEquals(9_600L, eventAge(e, "b2", 1_000, mapOf("b1" to 50_000L, "b2" to 59_000L)))
        assertNull(eventAge(e, "b2", 1_000, mapOf("b2" to 59_000L)))
    }
}
