/*
 * The start command (see README): the stub backend, then the app as Android starts it under
 * Robolectric (GalnotixApp, then the launcher activity) with the server address pointed at the
 * stub. Waits for the feed's first drama, prints the text on the screen and writes a screenshot.
 * Run it with `mvn -q test -Dtest=Start -Dquiet=false`; `-Dstub.port=` and `-Dshot=` are optional.
 */
package com.galnotix.stub

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galnotix.app.data.Prefs
import com.galnotix.app.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val stub = StubServer(System.getProperty("stub.port")?.toIntOrNull() ?: 0).start()
        Prefs.apiBase = stub.base
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.waitUntil { Screen.texts(activity.window.decorView).any { it.startsWith("《") } }
        Screen.idle(500)
        println(Screen.texts(activity.window.decorView).joinToString("\n"))
        val shot = File(System.getProperty("shot") ?: "target/start.png")
        Screen.shot(activity.window.decorView, shot)
        println("screenshot: ${shot.absolutePath}")
        stub.stop()
    }
}

/** Driving the app under Robolectric: waiting on the main looper, reading and drawing a window. */
object Screen {
    /** Runs the main looper in 10 ms steps of its clock until [cond] holds (or fails after [timeoutMs] real time). */
    fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            step()
        }
    }

    /** Lets [ms] of the main looper's clock pass. */
    fun idle(ms: Long) = repeat((ms / 10).toInt()) { step() }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(1)
    }

    /** The texts of the shown TextViews under [root], in drawing order. */
    fun texts(root: View): List<String> = when {
        !root.isShown -> emptyList()
        root is TextView -> listOfNotNull(root.text?.toString()?.takeIf { it.isNotBlank() })
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(a: Activity) = texts(a.window.decorView)

    /** Draws [root] into a PNG file. */
    fun shot(root: View, file: File) {
        val v = root.rootView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
