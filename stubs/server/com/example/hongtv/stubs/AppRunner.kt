// Stands in for a TV showing the app: the start command's runner. Under Robolectric, with StubServer
// for the sites, it launches MainActivity, opens each tab, prints the texts on screen and saves a PNG.
// Run: mvn -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false (no "Test" suffix: skipped by the normal run).
package com.example.hongtv.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.example.hongtv.MainActivity
import com.example.hongtv.viewmodel.MainViewModel
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class AppRunner {
    /** Simulated (and roughly real) time given to each screen to load; -Dhongtv.runner.millis overrides. */
    private val settleMillis = (System.getProperty("hongtv.runner.millis") ?: "5000").toLong()

    val rule = createAndroidComposeRule<MainActivity>()

    // The stand-in sites must be up before the rule launches the activity.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = StubServer.start()
    }).around(rule)

    @Test
    fun run() {
        settle()
        MainViewModel.Category.entries.forEachIndexed { index, category ->
            val tab = rule.onAllNodesWithText(category.title)
            if (tab.fetchSemanticsNodes(atLeastOneRootRequired = false).isEmpty()) {
                println("== ${category.title} == (no tab with this text)")
                return@forEachIndexed
            }
            tab.onFirst().performClick()
            settle()
            println("== ${category.title} ==")
            screenTexts().forEach { println(it) }
            println("screenshot: " + screenshot("target/screen-$index-${category.name}.png").path)
        }
    }

    /** Lets the app load: advances the main looper 50 ms at a time, with real time for the network threads. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((settleMillis / 50).toInt()) {
            looper.idleFor(Duration.ofMillis(50))
            rule.waitForIdle()
            Thread.sleep(10)
        }
    }

    /** Every Text/EditableText on screen, all windows, unmerged tree in order, consecutive repeats dropped. */
    private fun screenTexts(): List<String> {
        val out = ArrayList<String>()
        fun visit(node: SemanticsNode) {
            val texts = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            for (t in texts) if (t.isNotBlank() && out.lastOrNull() != t) out += t
            node.children.forEach { visit(it) }
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { visit(it) }
        return out
    }

    /** Draws the activity's decor view into a bitmap and writes it as PNG. */
    private fun screenshot(path: String): File {
        val file = File(path).absoluteFile
        file.parentFile.mkdirs()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
