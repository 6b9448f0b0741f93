package com.drarirel.app.ui.canvass

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import com.drarirel.app.AppDriver
import com.drarirel.app.AppTestRunner
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Notes written with a finger in draw mode on the canvass screen, read by the stand-in's OCR. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HandwritingTest {
    @get:Rule
    val app = AppDriver()

    private fun openDrawMode() {
        app.standAt(40.46689, -79.96036)
        app.launch().signIn()
        app.click("Start Canvassing")
        app.waitFor("Linda Novak")
        app.clickDescription("Draw mode")
    }

    /**
     * Writes these words on the screen as a finger would: the letters are laid out in a bitmap, and
     * each row of ink in it is traced as a stroke. Then the finger rests until the note is taken.
     */
    private fun write(text: String) {
        // With anti-aliasing off every pixel is either fully inked or empty, so the alpha test
        // below is exact.
        val paint = Paint().apply { textSize = 110f; typeface = Typeface.DEFAULT_BOLD; isAntiAlias = false }
        // 10 px of margin on each side, matching the x of 10 used when drawing.
        val width = paint.measureText(text).toInt() + 20
        val letters = Bitmap.createBitmap(width, 140, Bitmap.Config.ARGB_8888)
        // A baseline of 115 in a 140 px bitmap leaves room below it for descenders.
        Canvas(letters).drawText(text, 10f, 115f, paint.apply { color = android.graphics.Color.BLACK })
        val left = 40f
        val top = 700f
        app.compose.onRoot().performTouchInput {
            // Every sixth pixel row is traced: rows 0 to 138, 24 strokes' worth of lines.
            for (y in 0 until letters.height step 6) {
                var x = 0
                while (x < letters.width) {
                    // An alpha byte of zero means no ink at this pixel.
                    if (letters.getPixel(x, y) ushr 24 == 0) { x++; continue }
                    val start = x
                    while (x < letters.width && letters.getPixel(x, y) ushr 24 != 0) x++
                    down(Offset(left + start, top + y))
                    moveTo(Offset(left + x, top + y))
                    up()
                }
            }
        }
        rest()
    }

    /** The finger rests: the screen takes in the strokes, then the pause that ends the note passes. */
    private fun rest() {
        app.compose.waitForIdle()
        // Advancing the main looper 2 s lets the pause that ends a note run out.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    }

    private fun door(voterId: String) = app.backend.locked { app.backend.canvass.door("c-rivera", voterId) }

    @Test
    fun aNoteWithADoorsNameAndAnOutcomeRecordsItOnThatDoor() {
        openDrawMode()
        write("Novak not home")
        // 20 s covers reading the note and recording the knock.
        app.waitUntil(20_000) { door("v007").subStatus == "not_home" }
        app.waitFor("Linda Novak → Other")
    }

    @Test
    fun aNameThatIsNoDoorsIsAddedAsAContact() {
        openDrawMode()
        write("Zed Quill supporter")
        app.waitUntil(20_000) {
            app.backend.locked { app.backend.people.contacts.any { it.firstName == "Zed" && it.lastName == "Quill" && it.category == "field-canvass" } }
        }
        app.waitFor("Added Zed Quill — Supporter")
    }

    @Test
    fun aDrawingWithNoTextCantBeRead() {
        openDrawMode()
        // A single tap leaves ink but no text to read.
        app.compose.onRoot().performTouchInput { down(Offset(300f, 900f)); up() }
        rest()
        app.waitFor("Couldn't read handwriting. Try again.", timeoutMs = 20_000)
    }
}
