/*
 * The start (not a test; run it with `mvn test -Dtest=Launch`): starts the stand-ins, launches
 * ZenrodexApp and MainActivity under Robolectric as the launcher would, lets the first screen
 * settle, saves a screenshot of it to target/start.png and prints the texts on screen.
 * With -Dlaunch.agree=true it then agrees to the privacy terms and does the same for the home
 * tab (target/start-home.png).
 */
package com.zenrodex.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.window.DialogWindowProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrodex.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        Service.start()
        Host.bindPlaybackService(ApplicationProvider.getApplicationContext())
        lateinit var activity: Activity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        settle("不同意")
        show(activity, "start")
        if (System.getProperty("launch.agree") == "true") {
            rule.onNodeWithText("同意").performClick()
            settle("讲 ·")
            show(activity, "start-home")
        }
    }

    private fun settle(text: String) {
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
    }

    /** Saves the activity's window with any dialog on top, and prints every text on screen. */
    private fun show(activity: Activity, name: String) {
        val decor = activity.window.decorView
        val shot = copy(activity.window, decor.width, decor.height)
        val canvas = Canvas(shot)
        dialogs(decor.rootView).forEach { window ->
            canvas.drawColor(Color.argb(90, 0, 0, 0))
            // Dialogs are drawn centred, as the window manager places them.
            val view = window.decorView
            canvas.drawBitmap(copy(window, view.width, view.height), (decor.width - view.width) / 2f, (decor.height - view.height) / 2f, null)
        }
        val file = File("target/$name.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        println("Texts on screen:")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [$it]") }
                node.children.forEach { walk(it) }
            }
            walk(root)
        }
    }

    private fun copy(window: Window, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        var done = false
        PixelCopy.request(window, bitmap, { done = true }, Handler(Looper.getMainLooper()))
        while (!done) shadowOf(Looper.getMainLooper()).idle()
        return bitmap
    }

    /** Windows of Compose dialogs now showing, found among the window manager's root views. */
    private fun dialogs(except: View): List<Window> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        fun find(v: View): Window? = (v as? DialogWindowProvider)?.window
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return views.filterIsInstance<View>().filter { it !== except && it.isShown }.mapNotNull { find(it) }
    }
}
