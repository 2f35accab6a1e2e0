/*
 * Base of the tests that start the app: MainActivity under Robolectric on a TV-sized screen, with
 * the stand-in server for the sites it calls (its request log emptied first).
 */
package com.example.hongtv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.hongtv.stubs.StubServer
import com.example.hongtv.viewmodel.MainViewModel
import java.time.Duration
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
abstract class AppTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            StubServer.start()
            StubServer.clear()
        }
    }).around(rule)

    val viewModel: MainViewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    /** Advances the main looper in 50 ms steps, giving the network threads real time as well. */
    fun settle(millis: Long = 1000) = repeat((millis / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.waitForIdle()
        Thread.sleep(10)
    }

    /** Waits, at most timeoutMillis, until a node shows text (or a text containing it). */
    fun waitForText(text: String, timeoutMillis: Long = 10_000) = rule.waitUntil(timeoutMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Every WebView on screen; the player's is the one with StreamWebViewClient. */
    fun webViews(): List<WebView> {
        fun walk(v: View): List<WebView> = if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } }.orEmpty()
        return walk(rule.activity.window.decorView)
    }

    fun playerWebView(): WebView? = webViews().firstOrNull { shadowOf(it).webViewClient is StreamWebViewClient }

    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) {
        rule.onAllNodesWithText(text).onFirst().performClick()
        settle(200)
    }

    /** A key press from the remote, down and up, as the window delivers it. */
    fun press(keyCode: Int) {
        rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        settle(100)
    }
}
