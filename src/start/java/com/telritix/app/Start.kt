/*
 * Runs MainActivity from a launcher intent under Robolectric out of a plain main method and lets
 * the main looper settle. It then prints the visible texts of the screen, of the latest dialog if
 * it is still showing, and of the latest toast. The screen and that dialog are drawn into one
 * bitmap and saved as a PNG.
 */
package com.telritix.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app as a phone would, under Robolectric: App, then MainActivity as the launcher. It
 * lets the first screen settle, prints the texts it shows and saves a screenshot to
 * target/start.png. It asserts nothing. Run it with the README's start command.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("java.vm.name", "Dalvik") // as on a phone: Retrofit answers on the main thread
        // Each failure's stack trace is printed first, and the exit status is 0 only when JUnit
        // reports no failures.
        val result = JUnitCore.runClasses(FirstScreen::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * NATIVE graphics mode makes View.draw paint real pixels, so the screenshot shows the layout
 * rather than an empty bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FirstScreen {
    @Test
    fun show() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // 100 rounds of idling, each followed by a 30 ms sleep, give at least three seconds for
        // replies posted from background threads to reach the main looper.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }
        val screen = activity.window.decorView
        println("== screen")
        printTexts(screen)
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        if (dialog != null) {
            println("== dialog")
            printTexts(dialog.window!!.decorView)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }

        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        if (dialog != null) {
            val view = dialog.window!!.decorView
            // The dialog is drawn centred: for a 1080 by 1920 screen and a 900 by 600 dialog, the
            // canvas moves by 90 and 660 before drawing.
            canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
            view.draw(canvas)
        }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/start.png")
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped together with its whole subtree. TextView subclasses such as
        // buttons and edit fields are printed too.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
