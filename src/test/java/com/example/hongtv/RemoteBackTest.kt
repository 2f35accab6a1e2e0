/*
 * Tests how the Back key moves through the main screen's layers. Helpers such as waitForText,
 * press, shows, click and settle, along with rule and viewModel, come from AppTest. The first two
 * tests send real key presses through the running activity and read the screen, the toast and
 * isFinishing. The third builds a MainScreenKeyHandler with its own state holders, one per layer.
 * It then calls the handler directly, checking after each Back which single layer was cleared and
 * in what order.
 */
package com.example.hongtv

import android.view.KeyEvent
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import com.example.hongtv.model.Film
import com.example.hongtv.model.FilmDetail
import com.example.hongtv.model.Match
import com.example.hongtv.model.UpdateInfo
import com.example.hongtv.viewmodel.MainViewModel
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class RemoteBackTest : AppTest() {
    @Test
    fun backWalksFromTheUpdateDialogThroughTheTabsToExit() {
        // The update dialog for 1.1 appears at start. One Back dismisses it by clearing
        // viewModel.updateInfo, and the activity keeps running.
        waitForText("Có bản cập nhật 1.1")
        press(KeyEvent.KEYCODE_BACK)
        assertNull(viewModel.updateInfo.value)
        assertFalse(shows("Có bản cập nhật"))

        waitForText("Arsenal vs Chelsea")
        // When Down moves the focus into the content, the tab row disappears. A Back from the
        // content brings it back before any exit step starts.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertFalse("tabs hide while the content has the focus", shows("YouTube Live"))
        press(KeyEvent.KEYCODE_BACK)
        assertTrue("Back brings the tabs back", shows("YouTube Live"))

        // On the tab row, exit takes two presses. The first only shows the toast and leaves the
        // activity running; the second finishes it.
        press(KeyEvent.KEYCODE_BACK)
        assertEquals("Nhấn lần nữa để thoát", ShadowToast.getTextOfLatestToast())
        assertFalse(rule.activity.isFinishing)
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun donateOverlayOpensFromItsButtonAndBackClosesIt() {
        waitForText("Có bản cập nhật 1.1")
        click("Để sau")
        // The hidden web fetcher still waits for Nguồn C's refused row: it must never take the focus
        rule.waitUntil(10_000) { settle(50); viewModel.webViewFetcherUrl.value != null }
        // Advances the Compose clock 400 ms and settles before each key. Focus changes scheduled
        // on a delay have then landed, so the key reaches the element the test expects.
        fun pressAfterFocusDelays(keyCode: Int) { rule.mainClock.advanceTimeBy(400); settle(100); press(keyCode) }
        pressAfterFocusDelays(KeyEvent.KEYCODE_BACK) // "Để sau" put the focus into the content: Back shows the tabs
        click("Ủng hộ")
        assertTrue(shows("Ủng hộ HongTV"))
        pressAfterFocusDelays(KeyEvent.KEYCODE_BACK)
        assertFalse(shows("Ủng hộ HongTV"))
        assertFalse(rule.activity.isFinishing)

        assertTrue(shows("YouTube Live"))
        pressAfterFocusDelays(KeyEvent.KEYCODE_DPAD_DOWN)
        assertFalse("Down moves the focus into the content", shows("YouTube Live"))
        pressAfterFocusDelays(KeyEvent.KEYCODE_BACK)
        assertTrue("Back brings the tabs back", shows("YouTube Live"))
        // The test stops after the first exit press, so the activity is still running when it
        // ends.
        pressAfterFocusDelays(KeyEvent.KEYCODE_BACK)
        assertEquals("Nhấn lần nữa để thoát", ShadowToast.getTextOfLatestToast())
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun backClosesOneLayerAtATimeInTheHandlersOrder() {
        settle(500)
        val film = Film("Phim", "phim", "", "")
        val update = mutableStateOf<UpdateInfo?>(UpdateInfo(9, "9.0", false, "", ""))
        val donate = mutableStateOf(true)
        val remove = mutableStateOf<Film?>(film)
        val stream = mutableStateOf<String?>(null)
        val extracting = mutableStateOf(true)
        val match = mutableStateOf<Match?>(Match("m", "M"))
        val selectedFilm = mutableStateOf<Film?>(film)
        val detail = mutableStateOf<FilmDetail?>(FilmDetail(film, emptyList()))
        val playSource = mutableStateOf<MainViewModel.Category?>(MainViewModel.Category.FILMS)
        val tabs = mutableStateOf(false)
        // Starts at 123 rather than 0, so the final tab-showing Back can be seen resetting it to
        // 0.
        val lastBack = mutableLongStateOf(123L)
        val handler = MainScreenKeyHandler(
            rule.activity, viewModel, MainScope(), update, FocusRequester(), donate, remove,
            stream, extracting, match, selectedFilm, detail, playSource, tabs, lastBack
        )
        // Every call here must report the key as consumed. It runs on the UI thread because the
        // handler changes Compose state and the activity.
        fun back() = rule.runOnUiThread {
            assertTrue(handler(ComposeKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))))
        }
        // The view model's own update value is set as well, since the first Back is checked
        // through viewModel.updateInfo.
        viewModel._updateInfo.value = update.value
        back()
        assertNull("the optional update goes first", viewModel.updateInfo.value)
        // The local holder is cleared by hand so that the next Back moves past the update layer.
        update.value = null
        assertTrue(donate.value)
        // Donate closes while the remove prompt is still set, so donate comes before remove.
        back(); assertFalse(donate.value); assertEquals(film, remove.value)
        back(); assertNull(remove.value)

        // While a stream URL is set, the handler returns false on key-down so the player gets the
        // Back. Key-up always returns false.
        stream.value = "https://a/b.m3u8"
        rule.runOnUiThread {
            assertFalse("Back is left to the player", handler(ComposeKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))))
            assertFalse("only key-down counts", handler(ComposeKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))))
        }
        stream.value = null

        // A single Back clears extracting, match and selectedFilm together but leaves the film
        // detail open.
        back(); assertFalse(extracting.value); assertNull(match.value); assertNull(selectedFilm.value)
        assertTrue(detail.value != null)
        // The next Back clears the detail and the play source, with the tabs still hidden. Only
        // the Back after that shows the tabs.
        back(); assertNull(detail.value); assertNull(playSource.value); assertFalse(tabs.value)
        back(); assertTrue(tabs.value); assertEquals(0L, lastBack.longValue)
        assertFalse(rule.activity.isFinishing)

        // With the mandatory flag set in UpdateInfo's third argument, Back finishes the activity
        // instead of dismissing the dialog.
        update.value = UpdateInfo(9, "9.0", true, "", "")
        back()
        assertTrue("a mandatory update closes the app", rule.activity.isFinishing)
    }
}
