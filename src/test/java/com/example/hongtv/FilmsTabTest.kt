/*
 * Checks paging of the films tab rows and the fallback to a hidden WebView fetcher when a source
 * refuses direct requests. answerWebFetcher, which other tests share, acts as that WebView's page.
 * It finds the WebView that loaded the fetcher URL, reports full progress, and returns the page
 * text to the JavaScript callback the app evaluates. Request counts from StubServer show how often
 * each page is asked for.
 */
package com.example.hongtv

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import com.example.hongtv.network.FilmApi
import com.example.hongtv.stubs.StubServer
import com.example.hongtv.viewmodel.MainViewModel
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Plays the page for the hidden web fetcher: it loads, reaches 100 %, and its text is the page's (fetched with the browser's cookie). */
fun AppTest.answerWebFetcher() {
    val url = viewModel.webViewFetcherUrl.value!!
    rule.waitUntil(5000) { settle(50); webViews().any { shadowOf(it).lastLoadedUrl == url } }
    val view = webViews().first { shadowOf(it).lastLoadedUrl == url }
    // The page text is fetched here with OkHttp, sending the cookie the doc comment names, before
    // the WebView is told it has finished.
    val text = OkHttpClient().newCall(Request.Builder().url(url).header("Cookie", "cf_clearance=1").build()).execute().body!!.string()
    // Progress must reach 100 before the wait below, since the test expects the app to evaluate
    // its JavaScript only once the page reports loaded.
    rule.runOnUiThread { shadowOf(view).webChromeClient.onProgressChanged(view, 100) }
    rule.waitUntil(5000) { settle(50); shadowOf(view).lastEvaluatedJavascriptCallback != null }
    // evaluateJavascript hands a string result back as a JSON string literal, so the text is
    // wrapped with JSONObject.quote.
    rule.runOnUiThread { shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(text)) }
    settle(300)
}

class FilmsTabTest : AppTest() {
    /**
     * Matches against host plus path, so a part such as hanh-dong?page=2 counts that page
     * whichever host served it.
     */
    private fun requests(part: String) = StubServer.requests().count { part in it["host"] + it["path"] }

    @Test
    fun latestRowAddsPageTwoAtItsEnd() {
        click("Phim")
        waitForText("PHIM MỚI CẬP NHẬT")
        waitForText("Tam Quốc Phong Vân")
        rule.onAllNodesWithText("Tam Quốc Phong Vân").onFirst().performSemanticsAction(SemanticsActions.RequestFocus)
        waitForText("Kiếm Khách Giang Hồ")
        // Focusing this film triggers page 2, after which the row must hold eight films and page 2
        // must have been asked for exactly once.
        assertEquals(8, (viewModel.filmState.value as MainViewModel.FilmUiState.Success).films.size)
        assertEquals(1, requests("phim-moi-cap-nhat?page=2"))
    }

    @Test
    fun emptyPageEndsRowAndKeyLoadsOnce() {
        rule.waitUntil(10_000) { settle(50); viewModel.categorizedFilms.value["Hành Động"] != null }
        // Two back-to-back calls must produce a single page-2 request.
        rule.runOnUiThread { repeat(2) { viewModel.loadMoreCategory("Hành Động") } }
        settle(1500)
        assertEquals(1, requests("hanh-dong?page=2"))
        repeat(2) { rule.runOnUiThread { viewModel.loadMoreCategory("Hành Động") }; settle(1500) }
        // Page 3 is asked for once and page 4 never, so page 3 is expected to come back empty and
        // end the row, which stays at six films.
        assertEquals(listOf(1, 0), listOf(requests("hanh-dong?page=3"), requests("hanh-dong?page=4")))
        assertEquals(6, viewModel.categorizedFilms.value["Hành Động"]!!.size)
    }

    @Test
    fun refusedRowGoesThroughWebFetcher() {
        // Sources 0, 2 and 4 answer the trung-quoc row with 401, 403 and 503, and each refusal
        // must point the fetcher at that source's base URL.
        listOf(0 to "401", 2 to "403", 4 to "503").forEach { (i, code) ->
            rule.runOnUiThread { viewModel.selectFilmSource(FilmApi.SOURCES[i]) }
            rule.waitUntil(10_000) { settle(50); viewModel.webViewFetcherUrl.value?.startsWith(FilmApi.SOURCES[i].baseUrl) == true }
            assertEquals(code, StubServer.requests().last { it["path"]!!.contains("trung-quoc") }["status"])
        }
        // Only the last source, index 4, is answered. Its films are parsed from the fetched page,
        // and the fetcher URL is cleared to null afterwards.
        answerWebFetcher()
        assertEquals(listOf("/phim/tam-quoc-phong-van", "/phim/yeu-em-tu-cai-nhin-dau-tien", "/phim/kiem-khach-giang-ho"),
            viewModel.categorizedFilms.value["Trung Quốc"]!!.map { it.slug })
        assertEquals(null, viewModel.webViewFetcherUrl.value)
        // Loading more of that row goes through the fetcher again, with page 2 as the last path
        // segment.
        rule.runOnUiThread { viewModel.loadMoreCategory("Trung Quốc") }
        rule.waitUntil(10_000) { settle(50); viewModel.webViewFetcherUrl.value?.endsWith("trung-quoc/2") == true }
    }
}
