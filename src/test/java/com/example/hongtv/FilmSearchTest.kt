/*
 * Searches the films tab through the text field and the Tìm button, checking view model state and
 * StubServer's request log. A matching keyword fills searchResults, and a blank keyword sends no
 * request. On VSMov the search goes through the hidden web fetcher, and isSearching stays true
 * until answerWebFetcher supplies the page.
 */
package com.example.hongtv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.example.hongtv.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test

class FilmSearchTest : AppTest() {
    /**
     * performTextReplacement overwrites whatever an earlier search left in the field.
     */
    private fun search(keyword: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(keyword)
        click("Tìm")
    }

    @Test
    fun searchShowsMatchesIgnoresBlankAndFollowsRefusal() {
        click("Phim")
        waitForText("PHIM MỚI CẬP NHẬT")
        search("yêu")
        waitForText("KẾT QUẢ TÌM KIẾM")
        assertEquals(listOf("Mùa Xuân Yêu Thương", "Yêu Em Từ Cái Nhìn Đầu Tiên"), viewModel.searchResults.value.map { it.name })

        // Counting search requests before and after shows that a blank keyword sends nothing and
        // keeps the two earlier results.
        val asked = StubServer.requests().count { "search" in it["path"]!! }
        search("   ")
        assertEquals(asked, StubServer.requests().count { "search" in it["path"]!! })
        assertEquals(2, viewModel.searchResults.value.size)

        click("VSMov")
        // Waiting for the country-row fetcher URL confirms the tab has switched to VSMov before
        // the next search.
        rule.waitUntil(10_000) { settle(50); viewModel.webViewFetcherUrl.value?.contains("vsmov.com/api/quoc-gia") == true }
        search("hẹn")
        rule.waitUntil(10_000) { settle(50); viewModel.webViewFetcherUrl.value?.contains("tim-kiem") == true }
        assertEquals(true, viewModel.isSearching.value)
        answerWebFetcher()
        assertEquals(listOf("Hẹn Hò Mùa Hạ"), viewModel.searchResults.value.map { it.name })
        assertEquals(false, viewModel.isSearching.value)
        waitForText("Hẹn Hò Mùa Hạ")
    }
}
