package com.galnotix.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.galnotix.app.data.Prefs
import com.galnotix.app.ui.AccountNudge
import com.galnotix.stub.Screen
import com.galnotix.stub.StubServer
import java.io.File
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The app started as Android does (GalnotixApp, then real activities) against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    val app: GalnotixApp get() = RuntimeEnvironment.getApplication() as GalnotixApp

    @Before
    fun pointAtStub() {
        // Kotlin objects outlive Robolectric's per-test application: drop what one test left behind.
        Prefs::class.java.getDeclaredField("seenCache").apply { isAccessible = true }.set(Prefs, null)
        AccountNudge::class.java.getDeclaredField("showing").apply { isAccessible = true }.set(AccountNudge, false)
        Prefs.init(app)
        Prefs.apiBase = stub.base
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) = Screen.waitUntil(timeoutMs, cond)
    fun idle(ms: Long = 100) = Screen.idle(ms)
    fun texts(a: Activity) = Screen.texts(a)
    fun texts(v: View) = Screen.texts(v)

    /** The shown view under [root] whose text is [text] (or starts with it). */
    fun find(root: View, text: String): TextView = all(root).filterIsInstance<TextView>().filter { it.isShown }.let { views ->
        views.firstOrNull { it.text.toString() == text } ?: views.firstOrNull { it.text.startsWith(text) }
    } ?: error("no \"$text\" in ${texts(root)}")

    fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    fun click(a: Activity, text: String) = tap(find(a.window.decorView, text))

    /** Clicks [v], or the nearest ancestor that takes clicks, as a finger on it would. */
    fun tap(v: View) {
        var target: View = v
        while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
        target.performClick(); idle()
    }

    /** The texts of the latest dialog, none while no dialog has been shown. */
    fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::texts).orEmpty()
    fun dialog(): Dialog = ShadowDialog.getLatestDialog() ?: error("no dialog")
    fun clickInDialog(text: String) = tap(find(dialog().window!!.decorView, text))
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun shot(v: View, name: String) = Screen.shot(v, File("target/shots/$name.png"))

    companion object {
        lateinit var stub: StubServer

        @BeforeClass @JvmStatic
        fun startStub() { stub = StubServer().start() }

        @AfterClass @JvmStatic
        fun stopStub() = stub.stop()
    }
}
