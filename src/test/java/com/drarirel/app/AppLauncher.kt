package com.drarirel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: opens MainActivity under Robolectric against the stand-in backend,
 * signs in as -Dlaunch.user (a seeded account, with -Dlaunch.password) when given, opens the tabs
 * named in -Dlaunch.tabs (comma-separated), and saves each screen to target/launch-<n>.png.
 * Not a test: surefire runs it only when named, as `-Dtest=AppLauncher`.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val app = AppDriver()

    @Test
    fun launch() {
        app.launch()
        val user = System.getProperty("launch.user")
        // Without -Dlaunch.password, the seeded password for that user is looked up instead.
        if (user != null) app.signIn(user, System.getProperty("launch.password") ?: AppDriver.passwordOf(user)) else app.waitFor("Welcome back")
        shoot("start")
        // Blank entries from stray commas are skipped, and each name is trimmed before it is
        // matched against a tab label.
        System.getProperty("launch.tabs")?.split(',')?.filter { it.isNotBlank() }?.forEach { tab ->
            app.openTab(tab.trim())
            shoot(tab.trim())
        }
    }

    private fun shoot(name: String) {
        app.compose.waitForIdle()
        // An empty substring matches every node that has text, so this logs all the visible text
        // on the screen.
        val texts = app.compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
            .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        println("[$name] " + texts.joinToString(" | "))
        app.scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            // createBitmap throws if the view has not been laid out and has zero width or height.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and opening the file fails if target/
            // does not exist.
            File("target/launch-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
