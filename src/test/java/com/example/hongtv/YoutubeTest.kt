/*
 * Tests the YouTube tabs against the stub channel pages. The UI test checks which channel headers
 * appear on each tab, and in what order. It also checks which items each tab keeps and that a
 * click loads the watch URL in the player web view. The other tests call fetchChannelVideosFromUrl
 * and the load functions directly: they check how items are parsed, that broken pages give
 * nothing, and that a failing channel still lets loading end.
 */
package com.example.hongtv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class YoutubeTest : AppTest() {
    private val headers = listOf("ON SPORTS", "VTV THỂ THAO", "VTVCAB BÓNG ĐÁ", "MYTV SPORTS")

    /**
     * Matching an empty substring selects every text node. The result keeps only header texts, in
     * on-screen tree order.
     */
    private fun shownHeaders() = rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }.filter { it in headers }


    @Test
    fun videoAndLiveTabsShowTheChannelsAndAClickPlaysTheVideo() {
        click("Video")
        waitForText("VTVCAB BÓNG ĐÁ")
        // The Video tab shows three channels without MYTV SPORTS. It lists plain videos with their
        // durations, while live and premiere items are left out.
        assertEquals(listOf("ON SPORTS", "VTV THỂ THAO", "VTVCAB BÓNG ĐÁ"), shownHeaders())
        assertTrue(shows("Highlights Việt Nam 3-0 Lào") && shows("15:40"))
        assertFalse(shows("Trực tiếp: Việt Nam vs Thái Lan") || shows("Công chiếu: Bàn thắng đẹp tuần"))

        click("YouTube Live")
        waitForText("Trực tiếp V-League")
        // The Live tab puts MYTV SPORTS first. It keeps upcoming and premiere items and drops
        // plain videos.
        assertEquals(listOf("MYTV SPORTS", "VTV THỂ THAO", "VTVCAB BÓNG ĐÁ"), shownHeaders())
        assertTrue(shows("Sắp diễn ra: Chung kết AFF Cup") && shows("Công chiếu: Bàn thắng đẹp tuần"))
        assertFalse(shows("Highlights Việt Nam 3-0 Lào") || shows("Tổng hợp vòng 10 V-League"))

        click("Trực tiếp V-League: Hà Nội vs HAGL")
        settle(500)
        val player = playerWebView()!!
        // The watch URL is built from the clicked item's video id.
        assertEquals("https://www.youtube.com/watch?v=vcabBD_live", shadowOf(player).lastLoadedUrl)
    }

    @Test
    fun channelPageParseTellsLiveUpcomingAndPlainItems() {
        // Passing true with the /streams URL keeps live and upcoming items. associateBy keeps the
        // page order of the ids.
        val videos = viewModel.fetchChannelVideosFromUrl("https://www.youtube.com/@VTVcabBóngĐáTV/streams", true).associateBy { it.id }
        assertEquals(listOf("vcabBD_live", "vcabBD_prem", "vcabBD_vid1"), videos.keys.toList())
        assertEquals("is_live", videos.getValue("vcabBD_live").liveStatus)
        assertEquals("is_upcoming", videos.getValue("vcabBD_prem").liveStatus)
        val plain = videos.getValue("vcabBD_vid1")
        // A plain item has no live status and carries a duration and a title.
        assertEquals(listOf(null, "15:40", "Tổng hợp vòng 10 V-League"), listOf(plain.liveStatus, plain.time, plain.title))
        assertEquals("https://www.youtube.com/watch?v=vcabBD_vid1", plain.url)
        assertEquals("https://i.ytimg.com/vi/vcabBD_vid1/hqdefault.jpg", plain.thumbnail)
    }

    @Test
    fun pagesWithoutVideosGiveNone() {
        // a page without ytInitialData, an answer 500, a channel with no videos
        for (handle in listOf("OnSportsPlus", "tv360vtt", "sctvbongda"))
            assertEquals(handle, emptyList<Any>(), viewModel.fetchChannelVideosFromUrl("https://www.youtube.com/@$handle/videos", false))
    }

    @Test
    fun theFailingChannelGetsNoRowAndBothLoadsEnd() {
        // both channel lists hold tv360vtt, which answers 500
        for (load in listOf({}, { rule.runOnUiThread { viewModel.fetchYoutubeLive() } })) {
            load()
            rule.waitUntil(10_000) { settle(50); !viewModel.videoLoading.value }
            assertTrue(viewModel.videoLoadProgress.value > 0f)
        }
        for (videos in listOf(viewModel.youtubeVideos.value, viewModel.youtubeLiveVideos.value))
            // Both lists still fill from the other channels, and the failing channel gets no entry
            // or an empty one.
            assertTrue(videos.isNotEmpty() && videos["TV360 Thể Thao"].isNullOrEmpty())
    }
}
