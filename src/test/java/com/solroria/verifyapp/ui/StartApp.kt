/*
 * Renders MainActivity's first screen under Robolectric with native graphics, writes it to a PNG
 * and prints every text shown, one node per line.
 */
package com.solroria.verifyapp.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start command, not a test: MainActivity's first screen to target/start-screen.png, and its texts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Launches MainActivity before the test body runs.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Includes unmerged nodes, so texts inside merged elements such as buttons are listed
        // separately.
        val texts = { rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes() }
        rule.waitUntil(10_000) { texts().isNotEmpty() }
        rule.runOnIdle {
            val root = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so quality 100 changes nothing. The target directory must already
            // exist, or opening the stream throws.
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // A node can hold several text values, which are joined with spaces.
        texts().forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
    }
}
