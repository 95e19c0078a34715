package com.prilalin.chatgo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import chatserver.ChatServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the app's start here. It starts the server stand-in (stubs/) on 127.0.0.1, or uses
 * -Dchatgo.server / -Dchatgo.token, points the app's own settings at it, launches MainActivity under
 * Robolectric, optionally sends -Dchatgo.message and clicks -Dchatgo.click, prints the text on
 * screen and writes a PNG screenshot. Run with `mvn -B test -Dtest=ScreenDump`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ScreenDump {
    @Test fun dump() {
        val given = System.getProperty("chatgo.server").orEmpty()
        val server = if (given.isBlank()) ChatServer(0, "chatgo-token", null, 20, intArrayOf(50, 200, 800)).apply { start() } else null
        val settings = SettingsStore(ApplicationProvider.getApplicationContext())
        settings.baseUrl = server?.baseUrl() ?: given
        settings.token = if (server != null) "chatgo-token" else System.getProperty("chatgo.token").orEmpty()
        println("== server: ${settings.baseUrl}")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        System.getProperty("chatgo.message")?.takeIf { it.isNotBlank() }?.let { text ->
            val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
            idle()
            click("Send")
        }
        System.getProperty("chatgo.click")?.takeIf { it.isNotBlank() }?.let(::click)
        println("== visible text")
        nodes().forEach { node -> texts(node).forEach { println("  $it") } }
        val out = File(System.getProperty("chatgo.outDir", "target"), "screenshots/screen.png")
        out.parentFile.mkdirs()
        out.outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${out.absolutePath}")
        server?.stop()
    }

    private fun click(label: String) {
        var node: SemanticsNode? = nodes().firstOrNull { texts(it).any { t -> t == label || t == "($label)" } }
            ?: error("no node with text '$label'")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        println("== click '$label'")
        node?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: error("'$label' is not clickable")
        idle()
    }

    // Real network calls run off the main thread, so the main looper is run for a while, in steps.
    private fun idle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }

    /** All window root views (activity, dialogs, popups) in z-order. */
    private fun roots(): List<View> {
        val g = WindowManagerGlobal.getInstance()
        return g.viewRootNames.mapNotNull { g.getRootView(it) }.filter { it.isShown }
    }

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> = roots().flatMap { root ->
        views(root).filterIsInstance<RootForTest>().flatMap { r ->
            r.measureAndLayoutForTest() // as drawing would, so that the semantics are current
            fun walk(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap { walk(it) }
            walk(r.semanticsOwner.unmergedRootSemanticsNode)
        }.filter { n -> // on screen only (a closed drawer sits at negative x)
            val b = n.boundsInWindow
            b.right > 0 && b.bottom > 0 && b.left < root.width && b.top < root.height && b.width > 0 && b.height > 0
        }.toList()
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription)?.map { "($it)" } ?: emptyList())

    private fun screenshot(): Bitmap {
        val rs = roots()
        val base = rs.first()
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        rs.forEachIndexed { i, v ->
            if (i > 0) c.drawColor(Color.argb(0x66, 0, 0, 0)) // dim behind dialogs
            // place the window as WindowManager would (Robolectric reports 0,0 for dialogs)
            val lp = v.layoutParams as WindowManager.LayoutParams
            val r = Rect()
            Gravity.apply(lp.gravity, v.width, v.height, Rect(0, 0, base.width, base.height), lp.x, lp.y, r)
            c.save(); c.translate(r.left.toFloat(), r.top.toFloat()); v.draw(c); c.restore()
        }
        return bmp
    }
}
