/*
 * Drives the film detail screen end to end and checks the view model's watch history directly. One
 * test plays an episode in the player WebView and feeds it a console time update. It then deletes
 * the film from history through the menu key and checks both the screen and SharedPreferences.
 * Another checks that an m3u8 episode is fetched from the CDN host with the source's headers. The
 * third calls addToHistory and selectFilmSource on the UI thread and checks order, de-duplication
 * and the per-source preference keys.
 */
package com.example.hongtv

import android.app.Application
import android.content.Context
import android.view.KeyEvent
import android.webkit.ConsoleMessage
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import com.example.hongtv.model.Film
import com.example.hongtv.network.FilmApi
import com.example.hongtv.stubs.StubServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FilmDetailTest : AppTest() {
    private val name = "Mùa Xuân Yêu Thương"

    @Test
    fun playedEpisodeJoinsHistoryAndIsRemovedAfterConfirm() {
        click("Phim")
        waitForText(name)
        click(name)
        waitForText("Tập 3")
        click("Tập 1")
        // The episode's embed URL is loaded into a WebView, so matching on lastLoadedUrl finds the
        // player for this exact episode.
        val player = webViews().first { shadowOf(it).lastLoadedUrl == "https://embed.example/nguonc/mua-xuan-yeu-thuong/1" }
        // The console line is handed to the chrome client as the page would log it, and the test
        // expects 125000 to become the saved position of the first watchHistory entry.
        rule.runOnUiThread { shadowOf(player).webChromeClient.onConsoleMessage(ConsoleMessage("TIME_UPDATE:125000:2700000", "", 1, ConsoleMessage.MessageLevel.LOG)) }
        assertEquals(125000L, viewModel.savedPosition(viewModel.watchHistory.value.first()))
        // Two back presses leave the player and then the detail screen, returning to the list
        // where the ĐÃ XEM row is shown.
        repeat(2) { press(KeyEvent.KEYCODE_BACK) }
        waitForText("ĐÃ XEM")
        // Focus, not a click, puts this film's card under the menu key press that follows.
        rule.onAllNodesWithText(name).onFirst().performSemanticsAction(SemanticsActions.RequestFocus)
        press(KeyEvent.KEYCODE_MENU)
        waitForText("khỏi lịch sử xem")
        click("Xoá")
        assertFalse(shows("ĐÃ XEM"))
        // History is a JSON array under a key ending in the source name, and removing the only
        // film leaves an empty array rather than no key.
        assertEquals("[]", prefs().getString("history_list_nguonc", null))
    }

    @Test
    fun m3u8EpisodePlaysNativelyWithFilmHeaders() {
        click("Phim")
        click("KKPhim")
        waitForText(name)
        click(name)
        waitForText("Tập 3")
        click("Tập 2")
        // settle inside waitUntil gives the network threads time, and the loop ends once
        // StubServer has logged the playlist path for episode 2.
        rule.waitUntil(10_000) { settle(50); StubServer.requestsTo("film-cdn.example").any { it["path"] == "/kkphim/mua-xuan-yeu-thuong/2/index.m3u8" } }
        val req = StubServer.requestsTo("film-cdn.example").first { it["path"]!!.endsWith(".m3u8") }
        // The playlist request must carry the app's user agent, a kkphim referer with a trailing
        // slash and an origin without one.
        assertEquals(listOf(FilmApi.getUserAgent(), "https://kkphim.vip/", "https://kkphim.vip"), listOf(req["user-agent"], req["referer"], req["origin"]))
    }

    // The view model's own Application (AndroidViewModelFactory keeps the first test's one)
    private fun prefs() = viewModel.getApplication<Application>().getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE)

    @Test
    fun historyIsNewestFirstWithoutDuplicatesPerSource() {
        val a = Film("A", "a", "ta", "pa")
        val b = Film("B", "b", "tb", "pb", "mô tả", "HD")
        // Adding a, b and then a again must give [a, b], so a re-added film moves to the front
        // instead of appearing twice.
        rule.runOnUiThread { viewModel.selectFilmSource(FilmApi.SOURCES[2]); listOf(a, b, a).forEach { viewModel.addToHistory(it) } }
        assertEquals(listOf(a, b), viewModel.watchHistory.value)
        // Index 1 is b, the older entry, whose six Film arguments are saved in order under the
        // one-letter keys n, s, t, p, d and f.
        val saved = JSONArray(prefs().getString("history_list_vsmov", null)).getJSONObject(1)
        assertEquals("B|b|tb|pb|mô tả|HD", listOf("n", "s", "t", "p", "d", "f").joinToString("|") { saved.getString(it) })
        rule.runOnUiThread { viewModel.selectFilmSource(FilmApi.SOURCES[3]) }
        // Selecting another source shows that source's own history, which here starts empty.
        assertEquals(emptyList<Film>(), viewModel.watchHistory.value)
        rule.runOnUiThread { viewModel.addToHistory(b); viewModel.selectFilmSource(FilmApi.SOURCES[2]) }
        assertEquals(listOf(a, b), viewModel.watchHistory.value)
        // b, added while source 3 is selected, is stored only under history_list_tecede, so source
        // 2 still shows [a, b].
        assertEquals(1, JSONArray(prefs().getString("history_list_tecede", null)).length())
    }
}
