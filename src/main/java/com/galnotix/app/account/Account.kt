package com.galnotix.app.account

import android.app.Application
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.galnotix.app.BuildConfig
import com.galnotix.app.data.Prefs
import com.galnotix.app.stats.classifyInstall
import com.galnotix.app.stats.hasOldData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Sign-in state, consent and nudges, and the account calls to the server.
 */
object Account {
    private lateinit var app: Application
    private val gson = Gson()

    /**
     * Built on first use, so a process that never calls the server never creates a client.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }
    private val json = "application/json; charset=utf-8".toMediaType()

    private lateinit var sp: SharedPreferences

    fun init(a: Application) {
        app = a
        sp = a.getSharedPreferences("account", Application.MODE_PRIVATE)
        // Classify the install once and keep it.
        if ("kind" in sp) return
        val kind = runCatching {
            val pm = a.packageManager
            val info = pm.getPackageInfo(a.packageName, 0)
            classifyInstall(
                hasOldData(a.dataDir, a.cacheDir),
                info.firstInstallTime,
                info.lastUpdateTime,
                BuildConfig.STATS_EPOCH_MS,
            )
        }.getOrDefault("undetermined")
        // commit() rather than apply(), so the kind is on disk before init returns.
        sp.edit().putString("kind", kind).commit()
    }

    val signedIn get() = !sp.getString(K_TOKEN, null).isNullOrEmpty()
    val email get() = sp.getString(K_EMAIL, "") ?: ""
    private val asked get() = sp.getBoolean(K_ASKED, false)
    private val agreed get() = sp.getBoolean(K_AGREED, false)

    /** Record the user's answer. The flag is separate from the answer:
     *  "no" is an answer too. */
    fun answer(yes: Boolean) {
        // Both flags go in one edit, so "asked" is never saved without its answer.
        sp.edit().putBoolean(K_ASKED, true).putBoolean(K_AGREED, yes).apply()
    }

    /** Whether to ask before sending the first report. */
    val needsConsent get() = !asked

    private fun nudge() = Nudge.load(sp.getString(K_NUDGE, null))
    private fun save(n: Nudge) = sp.edit().putString(K_NUDGE, n.save()).apply()

    /** Today's date in China, so the day turns over at the same moment
     *  whatever the phone's own zone. */
    fun today(): String {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return fmt.format(Date())
    }

    /** It is worth saying something. */
    fun trigger(m: Moment) {
        val n = nudge()
        if (n.trigger(m)) save(n)
    }

    /**
     * Something to ask for right now, or nothing.
     */
    fun due(): Moment? {
        // Nothing is due while registration is closed or once signed in.
        if (!open || signedIn) return null
        return nudge().due(today())
    }

    fun shown(m: Moment) {
        val n = nudge()
        n.shown(m, today())
        save(n)
    }

    /* ── talking to the server ── */

    private suspend fun call(path: String, body: Map<String, Any?>? = null): JsonObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("${Prefs.apiBase}api/v1/account/$path")
                .header("Accept", "application/json")
                .header("User-Agent", "GalnotixApp/${BuildConfig.VERSION_NAME} Android")
            // Without a stored token, the request goes out with no Authorization header.
            sp.getString(K_TOKEN, null)?.let { req.header("Authorization", "Bearer $it") }
            // A null body leaves the request a GET. An empty map sends "{}" as a POST, which is
            // why logout and the close code pass emptyMap().
            body?.let { req.post(gson.toJson(it).toRequestBody(json)) }

            http.newCall(req.build()).execute().use { r ->
                val text = r.body.string()
                // A body that is not JSON gives a null payload. Errors are still mapped from the
                // status code alone.
                val payload = runCatching { gson.fromJson(text, JsonObject::class.java) }
                    .getOrNull()
                if (!r.isSuccessful) {
                    // A rejected token is dropped so the user can sign in again.
                    if (r.code == 401) forget()
                    throw AccountError(
                        when (r.code) {
                            401 -> "请重新登录"
                            422 -> payload?.get("message")?.asString ?: "请检查填写内容"
                            429 -> "操作太频繁，请稍后再试"
                            else -> "服务暂时不可用，请稍后再试"
                        },
                        r.code,
                    )
                }
                // A success without a "data" object still throws, carrying the success code, for
                // example 200.
                payload?.getAsJsonObject("data") ?: throw AccountError("服务暂时不可用，请稍后再试", r.code)
            }
        }

    /** Ask the server what this build may do, and remember it. */
    suspend fun refresh() {
        runCatching { call("config") }.onSuccess {
            // open starts false, so registration stays closed until one successful answer.
            open = it.get("register").asBoolean
            campaign = it.get("campaign").asBoolean
        }.onFailure {
            // Other failures keep the last answer; an error from the
            // account service itself closes registration.
            if (it is AccountError) open = false
        }
        if (!open) return

        // Whether the user has agreed is checked inside reportOpen().
        runCatching { reportOpen() }
    }

    /** Send the device and its shape once, after the user has agreed. */
    suspend fun reportOpen() {
        // With no usable device id, nothing is ever reported.
        val device = device() ?: return
        if (!agreed) return
        if (sp.getBoolean(K_REPORTED, false)) return
        call(
            "open", mapOf(
                "device" to device,
                "kind" to sp.getString("kind", "undetermined"),
                "emulator" to emulator(),
                "version_code" to BuildConfig.VERSION_CODE,
            ),
        )
        // Set only after the call returns, so a failed report is tried again on the next refresh
        // or register.
        sp.edit().putBoolean(K_REPORTED, true).apply()
    }

    suspend fun inviteValid(code: String): Boolean {
        val q = URLEncoder.encode(code, "UTF-8")
        // With no body this is a GET, so the code travels in the query, URL-encoded.
        return call("invite?code=$q").get("valid").asBoolean
    }

    suspend fun sendCode(mail: String) {
        call("code", mapOf("email" to mail.trim()))
    }

    /** @return the new account's invite code, or "login" for an existing account */
    suspend fun register(mail: String, code: String, invite: String?): String {
        // Registering counts as agreeing; record it before the token.
        if (!agreed) {
            // True once any nudge has been recorded as done.
            val havePrompted = nudge().done.isNotEmpty()
            sp.edit()
                .putString("kind", reportKind(sp.getString("kind", "undetermined")!!, havePrompted))
                .apply()
            answer(true)
        }

        // Reported after agreeing and before the register call. A failure here does not stop
        // registering.
        runCatching { reportOpen() }
        val r = call("register", mapOf(
            "email" to mail.trim(),
            "code" to code.trim(),
            "invite" to invite,
            "agree" to true,
            "device" to device(),
            "emulator" to emulator(),
        ))
        // Token, email and cleared nudges are written in a single edit.
        sp.edit()
            .putString(K_TOKEN, r.get("token").asString)
            .putString(K_EMAIL, r.get("email").asString)
            .also { e ->
                // A registered user needs no further nudges.
                val n = nudge()
                n.onRegistered()
                e.putString(K_NUDGE, n.save())
            }
            .apply()
        // "created" false means the email already had an account.
        return if (r.get("created").asBoolean) r.get("invite").asString else "login"
    }

    suspend fun logout() {
        // The server drops the token. If the call fails we drop it anyway.
        runCatching { call("logout", emptyMap()) }
        // Runs even when the server call failed.
        forget()
    }

    /** Ask for a code to close the account. */
    suspend fun sendCloseCode() {
        call("close/code", emptyMap())
    }

    /**
     * Close the account with the code the server sent.
     */
    suspend fun close(code: String) {
        call("close", mapOf("code" to code.trim()))
        // Reached only if the server accepted the code, because call() throws otherwise.
        forget()
    }

    /** Drop the sign-in locally, whatever the server said or did not say. */
    fun forget() {
        sp.edit().remove(K_TOKEN).remove(K_EMAIL).apply()
    }

    /** A stable id from ANDROID_ID, salted and hashed. */
    private fun device(): String? {
        val id = runCatching {
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        if (id.isNullOrBlank() || id == "9774d56d682e549c") return null // known-broken id
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("qingguo-account|$id".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Whether this is an emulator.
     */
    private fun emulator(): Boolean {
        return emulatorLike(
            Build.FINGERPRINT,
            Build.MODEL,
            Build.MANUFACTURER,
            Build.BRAND,
            Build.DEVICE,
            Build.PRODUCT,
            Build.HARDWARE,
        )
    }

    /** What this build may do, as last answered by the server. */
    @Volatile var open = false
        /**
         * Only refresh() changes these.
         */
        private set

    /** A campaign is running, as last answered by the server. */
    @Volatile var campaign = false
        private set

    private const val K_TOKEN = "token"
    private const val K_EMAIL = "email"
    private const val K_NUDGE = "nudge"
    private const val K_AGREED = "agreed"
    private const val K_ASKED = "asked"
    private const val K_REPORTED = "reported"
}
