/*
 * Stand-in for the app's server (it can't be had here): the API under api/v1/ that ApiService
 * calls, covers, an HLS placeholder clip, plain pages, the stats endpoints and a plain sign-in
 * service under api/v1/account/. Every answer is computed from stubs/data/stub.json and from what
 * the app sends; writes (comments, likes, favourites, urges, accounts, stats) change later reads.
 * Runs alone (`main`, port as the argument) or in-process from the tests (`StubServer(0).start()`).
 */
package com.galnotix.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.random.Random

class StubServer(port: Int = 0) {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val data: JsonObject = JsonParser.parseString(
        StubServer::class.java.getResource("/stub/stub.json")!!.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val dramas = data.getAsJsonArray("dramas").map { it.asJsonObject }
    private val tagNames = data.getAsJsonArray("tags").associate { it.asJsonObject["slug"].asString to it.asJsonObject["name"].asString }

    /** Mutable state: per-drama counts, comments, client limits, accounts, stats. */
    private val counts = ConcurrentHashMap<String, LongArray>()   // views, likes, favorites, urges, comments
    private val comments = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()
    private val commentTimes = ConcurrentHashMap<String, MutableList<Long>>()
    private val urged = ConcurrentHashMap.newKeySet<String>()
    private val searches = ConcurrentHashMap<String, Long>()
    private var nextComment = 1L

    class Account(val invite: String, val invitedBy: String?)
    val accounts = ConcurrentHashMap<String, Account>()
    val tokens = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, String>()
    private val codeAt = ConcurrentHashMap<String, Long>()
    private val invites = ConcurrentHashMap.newKeySet<String>().apply { data.getAsJsonArray("invites").forEach { add(it.asString) } }

    /** Stats: install id → secret, and the events stored for it. */
    val installs = ConcurrentHashMap<String, String>()
    val events = ConcurrentHashMap<String, MutableList<JsonObject>>()

    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port/"

    /** The last code "mailed" to an address (also written to the log). */
    fun lastCode(email: String): String? = codes[email.lowercase()]

    init {
        dramas.forEach { d ->
            counts[slug(d)] = longArrayOf(d["views"].asLong, d["likes"].asLong, d["favorites"].asLong, d["urges"].asLong, 0)
        }
        data.getAsJsonArray("comments").forEach {
            val c = it.asJsonObject
            addComment(c["drama"].asString, c["nickname"].asString, c["body"].asString, c["episode"].takeUnless { e -> e.isJsonNull }?.asInt)
        }
        server.createContext("/") { ex -> runCatching { route(ex) }.onFailure { send(ex, 500, error("内部错误：$it")) } }
    }

    fun start(): StubServer = apply { server.start() }
    fun stop() = server.stop(0)

    private fun slug(d: JsonObject) = d["slug"].asString
    private fun find(slug: String) = dramas.firstOrNull { slug(it) == slug }

    // ── routing ─────────────────────────────────────────────
    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
        val q = query(ex.requestURI.rawQuery)
        val post = ex.requestMethod == "POST"
        val body = if (post) ex.requestBody.readBytes().toString(Charsets.UTF_8) else ""
        val form = if (ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")) query(body) else emptyMap()
        val parts = path.removePrefix("/").split("/")
        val client = ex.remoteAddress.address.hostAddress
        when {
            path.startsWith("/api/v1/account/") -> account(ex, path.removePrefix("/api/v1/account/"), q, body)
            path.startsWith("/api/v1/stats/") -> stats(ex, path.removePrefix("/api/v1/stats/"), body)
            path == "/api/v1/home" -> ok(ex, home())
            path == "/api/v1/tags" -> ok(ex, data["tags"])
            parts.size == 4 && parts[2] == "modules" -> {
                val m = data.getAsJsonArray("modules").map { it.asJsonObject }.firstOrNull { it["slug"].asString == parts[3] }
                    ?: return send(ex, 404, error("没有这个分区"))
                val list = m.getAsJsonArray("dramas").mapNotNull { find(it.asString) }
                paged(ex, sorted(list, q["mode"] ?: "latest"), q)
            }
            path == "/api/v1/dramas" -> {
                var list = dramas.filter { d -> q["tag"]?.let { t -> d["tags"].asJsonArray.any { it.asString == t } } ?: true }
                    .filter { d -> q["status"]?.let { d["status"].asString == it } ?: true }
                if (q["mode"] == "urge") list = list.filter { it["status"].asString == "ongoing" }
                paged(ex, sorted(list, q["mode"] ?: "latest"), q)
            }
            parts.size == 4 && parts[2] == "dramas" -> {
                val d = find(parts[3]) ?: return send(ex, 404, error("没有这部剧"))
                if (q["preload"] != "1") counts[slug(d)]!![0]++
                ok(ex, detail(d))
            }
            parts.size == 5 && parts[2] == "dramas" -> {
                val d = find(parts[3]) ?: return send(ex, 404, error("没有这部剧"))
                drama(ex, d, parts[4], post, q, form, client)
            }
            path == "/api/v1/search" -> {
                val kw = q["keyword"].orEmpty().trim()
                if (kw.isNotEmpty()) searches.merge(kw, 1L, Long::plus)
                paged(ex, dramas.filter { matches(it, kw) }, q + ("per_page" to "12"), keyword = kw)
            }
            path == "/api/v1/search/hot" -> ok(ex, data.getAsJsonArray("hot_words").map { w ->
                val kw = w.asString
                mapOf("keyword" to kw, "hits" to (searches[kw] ?: 0L), "matches" to dramas.count { matches(it, kw) })
            })
            path == "/api/v1/feed" -> {
                val seed = q["seed"]?.toIntOrNull() ?: 1
                val list = dramas.filter { d -> episodes(d).any { it["video_url"] != null } }.shuffled(Random(seed))
                paged(ex, list, q, item = ::feedItem)
            }
            path == "/api/v1/news" -> paged(ex, data.getAsJsonArray("news").map { it.asJsonObject }, q, item = { n ->
                mapOf("slug" to n["slug"].asString, "title" to n["title"].asString, "excerpt" to n["excerpt"].asString, "published_at" to n["published_at"].asString)
            })
            parts.size == 4 && parts[2] == "news" -> {
                val n = data.getAsJsonArray("news").map { it.asJsonObject }.firstOrNull { it["slug"].asString == parts[3] }
                    ?: return send(ex, 404, error("没有这条消息"))
                ok(ex, mapOf("title" to n["title"].asString, "body" to n["body"].asString))
            }
            path == "/api/v1/app/version" -> ok(ex, data.getAsJsonObject("version").deepCopy().apply { addProperty("download_url", link(this["download_url"].asString)) })
            parts[0] == "covers" -> cover(ex, parts.getOrNull(1).orEmpty().removeSuffix(".png"))
            parts[0] == "hls" -> hls(ex, parts)
            path in PAGES || parts[0] == "videos" -> page(ex, path)
            else -> send(ex, 404, error("没有这个地址"))
        }
    }

    // ── dramas ──────────────────────────────────────────────
    private fun episodes(d: JsonObject): List<Map<String, Any?>> {
        val s = slug(d)
        return (1..d["released"].asInt).map { n ->
            mapOf("number" to n, "title" to "第${n}集", "duration" to 2,
                "video_url" to if (d["playable"].asBoolean) "${base}hls/$s/$n.m3u8" else null)
        }
    }

    private fun statusLabel(d: JsonObject) = when (d["status"].asString) { "ongoing" -> "连载中"; "upcoming" -> "即将上线"; else -> "已完结" }

    private fun card(d: JsonObject): Map<String, Any?> {
        val c = counts[slug(d)]!!
        return mapOf(
            "id" to d["id"].asLong, "slug" to slug(d), "title" to d["title"].asString, "hook" to d["hook"].asString,
            "full_title" to null, "total_episodes" to d["total"].asInt, "status" to d["status"].asString,
            "status_label" to statusLabel(d), "is_original" to d["original"].asBoolean, "is_new" to d["is_new"].asBoolean,
            "cover_url" to if (d["cover"].asBoolean) "/covers/${slug(d)}.png" else null,
            "colors" to d["colors"], "views" to c[0], "likes" to c[1], "favorites" to c[2], "urges" to c[3],
            "tags" to d["tags"].asJsonArray.map { mapOf("name" to tagNames[it.asString], "slug" to it.asString) },
            "latest_episode" to d["released"].asInt,
        )
    }

    private fun detail(d: JsonObject): Map<String, Any?> = card(d) + mapOf(
        "synopsis" to d["synopsis"].asString,
        "progress" to if (d["status"].asString == "ongoing") "更新至第${d["released"].asInt}集" else "全${d["total"].asInt}集",
        "published_at" to d["published_at"].asString, "updated_at" to d["updated_at"].asString,
        "episodes" to episodes(d),
        "related" to dramas.filter { o -> o !== d && o["tags"].asJsonArray.any { it in d["tags"].asJsonArray } }.take(6).map(::card),
    )

    private fun feedItem(d: JsonObject): Map<String, Any?> {
        val ep = episodes(d).first { it["video_url"] != null }
        return card(d) + mapOf(
            "comments" to comments[slug(d)].orEmpty().size.toLong(),
            "synopsis" to d["synopsis"].asString,
            "episode" to ep + mapOf("width" to 720, "height" to 1280),
        )
    }

    private fun sorted(list: List<JsonObject>, mode: String): List<JsonObject> = when (mode) {
        "hot" -> list.sortedByDescending { counts[slug(it)]!![0] }
        "wish" -> list.sortedByDescending { counts[slug(it)]!![2] }
        "urge" -> list.sortedByDescending { counts[slug(it)]!![3] }
        "new" -> list.sortedByDescending { it["published_at"].asString }
        "random" -> list.shuffled()
        else -> list.sortedByDescending { it["updated_at"].asString }
    }

    private fun matches(d: JsonObject, kw: String) = kw.isNotEmpty() &&
        (d["title"].asString.contains(kw) || d["hook"].asString.contains(kw) || d["tags"].asJsonArray.any { tagNames[it.asString]!!.contains(kw) })

    private fun home(): Map<String, Any?> = mapOf(
        "banners" to data.getAsJsonArray("banners").map { it.asJsonObject }.map { b ->
            val d = find(b["drama"].asString)!!
            mapOf("title" to b["title"].asString, "subtitle" to b["subtitle"].asString, "cta" to b["cta"],
                "image_url" to if (b["image"].asBoolean) "/covers/${slug(d)}.png" else null, "drama" to card(d))
        },
        "promos" to data.getAsJsonArray("promos").map { it.asJsonObject }.map { p ->
            mapOf("title" to p["title"].asString, "url" to link(p["url"].asString), "icon" to p["icon"].asString)
        },
        "modules" to data.getAsJsonArray("modules").map { it.asJsonObject }.map { m ->
            mapOf("slug" to m["slug"].asString, "title" to m["title"].asString, "subtitle" to m["subtitle"],
                "items" to m.getAsJsonArray("dramas").mapNotNull { find(it.asString) }.map(::card))
        },
        "hot_keywords" to data["hot_words"],
        "notices" to data.getAsJsonArray("notices").map { it.asJsonObject }.map { n ->
            mapOf("title" to n["title"].asString, "url" to n["url"].takeUnless { it.isJsonNull }?.asString?.let(::link))
        },
    )

    /** Links in promos, notices and the update go out whole, as a browser needs them. */
    private fun link(path: String) = if (path.startsWith("/")) base + path.removePrefix("/") else path

    private fun drama(ex: HttpExchange, d: JsonObject, action: String, post: Boolean, q: Map<String, String>, form: Map<String, String>, client: String) {
        val s = slug(d)
        val c = counts[s]!!
        when {
            action == "comments" && !post -> {
                val list = comments[s].orEmpty().reversed()
                val (page, last, items) = page(list, q, 5)
                send(ex, 200, mapOf("data" to items.map(::shown), "meta" to meta(page, last, list.size)))
            }
            action == "comments" -> {
                val text = form["body"].orEmpty().trim()
                if (text.isEmpty()) return send(ex, 422, error("评论内容不能为空"))
                val now = System.currentTimeMillis()
                val times = commentTimes.getOrPut(client) { mutableListOf() }
                synchronized(times) {
                    times.removeAll { now - it > 10 * 60_000L }
                    if (times.size >= 5) return send(ex, 429, error("评论太频繁"))
                    times += now
                }
                val nickname = form["nickname"]?.takeIf { it.isNotBlank() } ?: "观众${1000 + Random.nextInt(9000)}"
                if (Regex("https?://|www\\.", RegexOption.IGNORE_CASE).containsMatchIn(text)) {
                    return ok(ex, mapOf("visible" to false, "comment" to null))   // held for review
                }
                ok(ex, mapOf("visible" to true, "comment" to addComment(s, nickname, text, form["ep"]?.toIntOrNull())))
            }
            action == "like" || action == "favorite" -> {
                val on = form["on"] == "1"
                val i = if (action == "like") 1 else 2
                synchronized(c) { c[i] = (c[i] + if (on) 1 else -1).coerceAtLeast(0) }
                ok(ex, mapOf("on" to on, "count" to c[i]))
            }
            action == "urge" && post -> {
                if (!urged.add("$client|$s|${LocalDate.now()}")) return send(ex, 429, error("今天已经催过了"))
                synchronized(c) { c[3]++ }
                ok(ex, mapOf("count" to c[3]))
            }
            else -> send(ex, 404, error("没有这个地址"))
        }
    }

    private fun addComment(slug: String, nickname: String, body: String, episode: Int?): Map<String, Any?> {
        val c = mapOf("id" to nextComment++, "nickname" to nickname, "body" to body, "episode" to episode, "at" to System.currentTimeMillis())
        comments.getOrPut(slug) { mutableListOf() } += c
        return shown(c)
    }

    /** A comment as the app reads it, its time as a label ("刚刚", "5 分钟前", "2 小时前"). */
    private fun shown(c: Map<String, Any?>): Map<String, Any?> {
        val min = (System.currentTimeMillis() - c["at"] as Long) / 60_000
        return c - "at" + ("time_label" to when { min < 1 -> "刚刚"; min < 60 -> "$min 分钟前"; else -> "${min / 60} 小时前" })
    }

    // ── media and pages ─────────────────────────────────────
    private fun cover(ex: HttpExchange, slug: String) {
        val d = find(slug) ?: return send(ex, 404, error("没有封面"))
        val rgb = d["colors"].asJsonArray.map { Integer.parseInt(it.asString.removePrefix("#"), 16) }
        val img = BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 120) for (x in 0 until 90) img.setRGB(x, y, if (y < 80) rgb[0] else rgb.last())
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
        raw(ex, 200, "image/png", out.toByteArray())
    }

    private fun hls(ex: HttpExchange, parts: List<String>) {
        if (parts.getOrNull(1) == "clip.ts") {
            return raw(ex, 200, "video/mp2t", StubServer::class.java.getResource("/stub/clip.ts")!!.readBytes())
        }
        val d = find(parts.getOrNull(1).orEmpty()) ?: return send(ex, 404, error("没有这个视频"))
        val n = parts.getOrNull(2)?.removeSuffix(".m3u8")?.toIntOrNull()
        if (!d["playable"].asBoolean || n == null || n !in 1..d["released"].asInt) return send(ex, 404, error("没有这一集"))
        raw(ex, 200, "application/vnd.apple.mpegurl",
            "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n/hls/clip.ts\n#EXT-X-ENDLIST\n".toByteArray())
    }

    private fun page(ex: HttpExchange, path: String) {
        val title = PAGES[path] ?: find(path.substringAfterLast('/'))?.let { "《${it["title"].asString}》" } ?: return send(ex, 404, error("没有这个页面"))
        raw(ex, 200, "text/html; charset=utf-8", "<!doctype html><meta charset=utf-8><title>$title</title><h1>$title</h1>".toByteArray())
    }

    // ── stats ───────────────────────────────────────────────
    private fun stats(ex: HttpExchange, what: String, body: String) {
        val now = System.currentTimeMillis()
        when (what) {
            "config" -> ok(ex, mapOf("server_time" to now, "enabled" to true))
            "events" -> {
                val req = JsonParser.parseString(body).asJsonObject
                val install = req.getAsJsonObject("install")
                val id = install["id"].asString
                val secret = installs.putIfAbsent(id, install["secret"].asString)
                if (secret != null && secret != install["secret"].asString) return send(ex, 403, error("编号与密钥不符"))
                val list = req.getAsJsonArray("events").map { it.asJsonObject }
                events.getOrPut(id) { mutableListOf() } += list
                ok(ex, mapOf("ack" to list.map { it["id"].asString }, "server_time" to now, "enabled" to true))
            }
            "delete" -> {
                val req = JsonParser.parseString(body).asJsonObject
                val id = req["install_id"].asString
                if (installs[id] == null || installs[id] != req["secret"].asString) return send(ex, 403, error("无法删除"))
                installs.remove(id); events.remove(id)
                ok(ex, mapOf("deleted" to true))
            }
            else -> send(ex, 404, error("没有这个地址"))
        }
    }

    // ── sign-in stand-in ────────────────────────────────────
    private fun account(ex: HttpExchange, what: String, q: Map<String, String>, body: String) {
        val req = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        fun str(k: String) = req[k]?.takeUnless { it.isJsonNull }?.asString.orEmpty().trim()
        val email = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
        when (what) {
            "config" -> ok(ex, mapOf("register" to true, "campaign" to false))
            "open" -> ok(ex, mapOf("ok" to true))
            "invite" -> ok(ex, mapOf("valid" to (q["code"].orEmpty().uppercase().substringBefore('-') in invites)))
            "code", "close/code" -> {
                val to = if (what == "code") str("email").lowercase() else email ?: return send(ex, 401, error("请重新登录"))
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[a-z]+", RegexOption.IGNORE_CASE).matches(to)) return send(ex, 422, error("邮箱格式不正确"))
                val last = codeAt[to]
                if (last != null && System.currentTimeMillis() - last < 60_000L) return send(ex, 429, error("操作太频繁"))
                val code = (100000 + Random.nextInt(900000)).toString()
                codes[to] = code; codeAt[to] = System.currentTimeMillis()
                System.err.println("[stub] code for $to: $code")
                ok(ex, mapOf("sent" to true))
            }
            "register" -> {
                val mail = str("email").lowercase()
                if (codes[mail] == null || codes[mail] != str("code")) return send(ex, 422, error("验证码不正确或已过期"))
                codes.remove(mail); codeAt.remove(mail)
                val existing = accounts[mail]
                val acc = existing ?: Account(newInvite(), str("invite").takeIf { it.isNotEmpty() && it.substringBefore('-') in invites })
                    .also { accounts[mail] = it; invites += it.invite }
                val token = UUID.randomUUID().toString()
                tokens[token] = mail
                ok(ex, mapOf("token" to token, "email" to mail, "created" to (existing == null), "invite" to acc.invite))
            }
            "logout" -> {
                email ?: return send(ex, 401, error("请重新登录"))
                tokens.values.removeAll { it == email }
                ok(ex, mapOf("ok" to true))
            }
            "close" -> {
                val mail = email ?: return send(ex, 401, error("请重新登录"))
                if (codes[mail] == null || codes[mail] != str("code")) return send(ex, 422, error("验证码不正确"))
                codes.remove(mail); accounts.remove(mail); tokens.values.removeAll { it == mail }
                ok(ex, mapOf("closed" to true))
            }
            else -> send(ex, 404, error("没有这个地址"))
        }
    }

    private fun newInvite(): String = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[Random.nextInt(32)] }.joinToString("")

    // ── plumbing ────────────────────────────────────────────
    private fun <T> page(list: List<T>, q: Map<String, String>, size: Int): Triple<Int, Int, List<T>> {
        val per = q["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: size
        val last = maxOf(1, (list.size + per - 1) / per)
        val p = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return Triple(p, last, list.drop((p - 1) * per).take(per))
    }

    private fun meta(page: Int, last: Int, total: Int, keyword: String? = null) =
        mapOf("page" to page, "last_page" to last, "total" to total, "keyword" to keyword)

    private fun paged(ex: HttpExchange, list: List<JsonObject>, q: Map<String, String>, keyword: String? = null, item: (JsonObject) -> Map<String, Any?> = ::card) {
        val (p, last, items) = page(list, q, 24)
        send(ex, 200, mapOf("data" to items.map(item), "meta" to meta(p, last, list.size, keyword)))
    }

    private fun query(s: String?): Map<String, String> = s.orEmpty().split("&").filter { it.contains("=") }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun error(message: String) = mapOf("message" to message)
    private fun ok(ex: HttpExchange, payload: Any?) = send(ex, 200, mapOf("data" to payload, "meta" to null))

    private fun send(ex: HttpExchange, code: Int, body: Any) =
        raw(ex, code, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun raw(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (code == 429) ex.responseHeaders.set("Retry-After", "60")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val PAGES = mapOf("/" to "星河剧场", "/faq" to "常见问题", "/contact" to "联络我们", "/privacy" to "隐私政策",
            "/terms" to "使用者条款", "/way-home" to "回家的路", "/download" to "下载星河剧场")

        @JvmStatic
        fun main(args: Array<String>) {
            val s = StubServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
            println("stub backend on ${s.base}")
        }
    }
}
