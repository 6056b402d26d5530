/*
 * Robolectric tests that drive the account screens, the registration nudge and statistics against
 * the stub server. Account tests sign up through form(), which reads the emailed code back from
 * the stub, then check both Account state and the stub's account records. Stats tests switch
 * Prefs.apiBase between the stub and the default address, since only the latter makes events
 * queue. They then read the on-disk queue file to see what was recorded.
 */
package com.galnotix.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.CheckBox
import android.widget.EditText
import com.galnotix.app.account.Account
import com.galnotix.app.data.Prefs
import com.galnotix.app.stats.Event
import com.galnotix.app.stats.Reply
import com.galnotix.app.stats.Stats
import com.galnotix.app.stats.StatsEngine
import com.galnotix.app.stats.VisibleClock
import com.galnotix.app.ui.AccountActivity
import com.galnotix.app.ui.DramaActivity
import com.galnotix.app.ui.MainActivity
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

class AccountJobsTest : AppTest() {
    /**
     * Fills and submits the sign-in form. The code field gets the stub's latest code for that
     * address only after the sent toast appears. It returns without waiting for the result.
     */
    private fun form(mail: String, invite: String = ""): AccountActivity {
        val a = launch(AccountActivity::class.java)
        a.findViewById<EditText>(R.id.acc_email).setText(mail)
        click(a, "获取验证码")
        waitUntil { toast() == "验证码已发送，请查看收件箱和垃圾箱" }
        a.findViewById<EditText>(R.id.acc_code).setText(stub.lastCode(mail))
        a.findViewById<EditText>(R.id.acc_invite).setText(invite)
        a.findViewById<CheckBox>(R.id.acc_agree).isChecked = true
        click(a, "注册 / 登录")
        return a
    }

    @Test
    fun accountRegistersLogsInOutAndCloses() {
        val a = form("ann@mail.test", "ZZZ999")
        // An unknown invite stops the first attempt with an inline message and leaves the user
        // signed out.
        waitUntil { texts(a).any { it.startsWith("邀请码无效") } }
        assertFalse(Account.signedIn)
        click(a, "注册 / 登录")                        // the same invalid invite again: no invite
        waitUntil { toast() == "注册成功" }
        assertTrue(a.isFinishing && Account.signedIn)
        assertNull(stub.accounts["ann@mail.test"]!!.invitedBy)
        click(launch(AccountActivity::class.java), "退出登录")
        waitUntil { !Account.signedIn }
        form("ann@mail.test")
        // The address now exists, so the form reports a login instead of a registration.
        waitUntil { toast() == "已登录" && Account.signedIn }
        val closing = launch(AccountActivity::class.java)
        click(closing, "注销账号"); clickInDialog("发送验证码")
        waitUntil { texts(closing).contains("确认注销") }
        // Once confirmation is offered, the code field for closing the account is the page's first
        // EditText.
        all(closing.window.decorView).filterIsInstance<EditText>().first().setText(stub.lastCode("ann@mail.test"))
        click(closing, "确认注销")
        waitUntil { toast() == "账号已注销" }
        assertFalse(Account.signedIn)
        assertNull(stub.accounts["ann@mail.test"])
        // a valid invite is kept; a session the server dropped gives a 401 and signs out here
        form("bob@mail.test", "galaxy")
        waitUntil { toast() == "注册成功" }
        // The lower-case invite is stored in upper case.
        assertEquals("GALAXY", stub.accounts["bob@mail.test"]!!.invitedBy)
        // Dropping the stub's tokens makes the next authorised call fail, and the page falls back
        // to the sign-in form.
        stub.tokens.clear()
        val stale = launch(AccountActivity::class.java)
        click(stale, "注销账号"); clickInDialog("发送验证码")
        waitUntil { toast() == "请重新登录" }
        assertFalse(Account.signedIn)
        assertTrue(texts(stale).contains("注册 / 登录"))
    }

    @Test
    fun nudgeAsksConsentThenRegistrationAtMostOnceADay() {
        val main = launch(MainActivity::class.java)
        // The first launch shows the consent dialog, which also describes optional email
        // registration.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogTexts().contains("邮箱注册（可选）"))
        clickInDialog("同意，先看看")
        assertFalse(Account.needsConsent)
        val drama = launch(DramaActivity::class.java, DramaActivity.intent(app, "xingye-guilai", 3))
        waitUntil { drama.current == 3 }
        assertFalse(dialog().isShowing)                 // EPISODE_3 waits: one nudge a day
        val sp = app.getSharedPreferences("account", 0)
        // Rewrites today's entry in the stored nudge record to an earlier day, so the day's single
        // nudge is free again.
        sp.edit().putString("nudge", sp.getString("nudge", "")!!.replace(Account.today(), "2000-01-01")).commit()
        Robolectric.buildActivity(DramaActivity::class.java, DramaActivity.intent(app, "xingye-guilai", 3)).setup()
        waitUntil { dialog().isShowing && dialogTexts().contains("注册青果账号") }
        clickInDialog("去注册")
        assertTrue(main.isFinishing.not())
    }

    private fun statsDir() = File(app.noBackupFilesDir, "stats")
    /**
     * Each line of the queue file is a JSON event and only its type is kept; a missing file reads
     * as empty.
     */
    private fun queued() = File(statsDir(), "queue.jsonl").takeIf { it.exists() }?.readLines().orEmpty()
        .map { JsonParser.parseString(it).asJsonObject["type"].asString }

    @Test
    fun statsCollectOnlyAtTheDefaultAddressAndDeleteOnTheStub() {
        val state = JsonParser.parseString(File(statsDir(), "state.json").readText()).asJsonObject
        // The install state already exists when the test starts and holds a 36-character id.
        assertEquals(36, state["id"].asString.length)
        assertTrue(Stats.available)
        // Stats' clock outlives earlier tests' activities: let it see them all gone.
        val clock = Stats::class.java.getDeclaredField("clock").apply { isAccessible = true }.get(Stats) as VisibleClock
        repeat(100) { clock.stopped(false) }
        // on the stub: nothing is recorded
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { texts(c.get()).any { it.startsWith("《") } }
        idle(2000)
        assertTrue(queued().isEmpty())
        // at the default address: foreground, play events and visible time wait in the queue
        Prefs.apiBase = BuildConfig.DEFAULT_API_BASE
        // Stopping and restarting after three idle seconds produces a new foreground. The
        // 35-second stay supplies visible time before the final stop.
        c.pause().stop(); idle(3000); c.start().resume()
        idle(35_000); c.pause().stop()
        waitUntil { queued().containsAll(listOf("activate", "foreground", "loop", "watch", "visible")) }
        // a preloaded next episode that has shown its first frame starts at once when it is promoted;
        // the network is made known, as preloading needs
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        // Every registered network callback is told of a network with internet capability.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps) }
        Prefs.apiBase = stub.base
        val d = Robolectric.buildActivity(DramaActivity::class.java, DramaActivity.intent(app, "xingye-guilai")).setup().get()
        // The detail is fetched from the stub before switching back, so the promotion happens with
        // the default address set.
        waitUntil { d.detail != null }
        Prefs.apiBase = BuildConfig.DEFAULT_API_BASE
        // Waits for the next episode to be preloaded into spare.
        waitUntil { d.spare?.url != null }
        d.spare!!.firstFrame = true          // no decoder renders it here
        waitUntil { d.current == 2 }
        assertTrue("startup" in queued())
        d.finish()
        // deleting my data reaches the stub
        Prefs.apiBase = stub.base
        // The stub learns this install's id and secret, so it accepts the delete request.
        stub.installs[state["id"].asString] = state["secret"].asString
        val s = launch(com.galnotix.app.ui.SettingsActivity::class.java)
        find(s.window.decorView, "删除我的统计数据").let { tap(it) }
        clickInDialog("删除")
        waitUntil(45_000) { toast() == "统计数据已删除" }   // after any send to the default host gives up
        assertNull(stub.installs[state["id"].asString])
    }

    @Test
    fun statsEngineSendsItsQueueToTheStub() {
        val dir = File(app.cacheDir, "engine")
        var now = 1_000L
        // The transport sends to the stub. A JSON body makes it a POST and no body leaves it a
        // GET; error statuses are read from the error stream.
        val engine = StatsEngine(dir, { path, json ->
            val conn = URL(stub.base + path).openConnection() as HttpURLConnection
            if (json != null) { conn.doOutput = true; conn.setRequestProperty("Content-Type", "application/json"); conn.outputStream.use { it.write(json.toByteArray()) } }
            Reply(conn.responseCode, (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().readText())
        }, "b1", { now }, 15, "1.2.0", { "new" to com.galnotix.app.stats.Channel("missing", null) })
        // Records three events at time 1000, with ids e0 to e2.
        repeat(3) { engine.record(Event("e$it", "foreground", engine.sessionFor(now), 15, "b1", now)) }
        now += 5_000
        // Five seconds later, a forced flush returns null and leaves nothing pending.
        assertNull(engine.flush(true))
        assertEquals(0, engine.pending)
        assertEquals(listOf("e0", "e1", "e2"), stub.events[engine.state.id]!!.map { it["id"].asString })
        // age_ms is flush time minus record time, which gives 6000 - 1000 = 5000 for each event.
        assertTrue(stub.events[engine.state.id]!!.all { it["trusted"].asBoolean && it["age_ms"].asLong == 5_000L })
    }
}
