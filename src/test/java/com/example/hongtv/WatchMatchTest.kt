/*
 * Tests opening matches end to end against StubServer. Each UI test clears the recorded requests,
 * clicks a match, and waits until the player requests .ts segments. It then checks the playlist
 * path and that every request to that host carried the source's Referer, Origin and User-Agent.
 * Two tests skip the UI and call resolveStream and resolveXoilacStream directly. They check which
 * link wins and which headers the site requests carry.
 */
package com.example.hongtv

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithText
import com.example.hongtv.model.Match
import com.example.hongtv.network.SportsApi
import com.example.hongtv.stubs.StubServer
import com.example.hongtv.viewmodel.resolveXoilacStream
import java.time.Duration
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WatchMatchTest : AppTest() {
    /**
     * This is the user agent SportsApi gives for XOILAC with an empty second argument. Xoilac,
     * Phalang and Xoiche requests are all expected to carry it.
     */
    private val mobileUa = SportsApi.getUserAgentForSource("XOILAC", "")

    /**
     * Polls for up to 20 s. Each round idles the main looper by 50 ms so that posted player and UI
     * work can run between checks.
     */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond()
    }

    /** Waits for ExoPlayer's segment requests to host; every request there carries the source's headers. */
    private fun played(host: String, playlist: String, referer: String?, origin: String?, ua: String) {
        // A segment request shows the player got past the playlist. A header missing from a
        // request reads as null, so a null expected value means the header must be absent.
        waitFor { StubServer.requestsTo(host).any { it["path"]!!.endsWith(".ts") } }
        val reqs = StubServer.requestsTo(host)
        assertTrue(reqs.map { it["path"] }.toString(), reqs.any { it["path"] == playlist })
        reqs.forEach {
            assertEquals(referer, it["referer"]); assertEquals(origin, it["origin"]); assertEquals(ua, it["user-agent"])
        }
    }

    private fun openMatch(title: String) {
        waitForText(title)
        // Clearing here means the checks only see requests caused by this click.
        StubServer.clear()
        click(title)
    }

    @Test
    fun xoilacMatchPlaysItsFhdServerWithXoilacHeaders() {
        openMatch("Arsenal vs Chelsea")
        played("xlzcdn.example", "/live/arsenal-chelsea/fhd.m3u8", SportsApi.XOILAC_REFERER, SportsApi.XOILAC_ORIGIN, mobileUa)
        // The last-watched preference stores a key built from the source and the match slug.
        val saved = rule.activity.getSharedPreferences("hongtv_last_watched", Context.MODE_PRIVATE).getString("last_match", "")
        assertTrue(saved, saved!!.contains("xoilac_arsenal-chelsea"))
    }

    @Test
    fun phalangMatchPlaysHd1ThenServerMenuSwitchesAndBackLeaves() {
        openMatch("Inter vs AC Milan")
        val page = "https://phalang1.live/truc-tiep/801"
        played("phalang-cdn.example", "/live/801/hd1.m3u8", page, SportsApi.PHALANG_ORIGIN, mobileUa)
        rule.mainClock.advanceTimeBy(400) // the player takes the focus after 300 ms
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        click("Chọn server")
        // Reads the top edge of the single node with that text. HD_1 must be listed above HD_2 in
        // the server menu.
        val top = { t: String -> rule.onAllNodesWithText(t).fetchSemanticsNodes().single().boundsInRoot.top }
        assertTrue(top("HD_1") < top("HD_2"))
        StubServer.clear()
        click("HD_2")
        played("phalang-cdn.example", "/live/801/hd2.m3u8", page, SportsApi.PHALANG_ORIGIN, mobileUa)
        // A SurfaceView exists only while the native player is shown. Back removes it.
        assertNotNull(find(SurfaceView::class.java))
        press(KeyEvent.KEYCODE_BACK)
        assertNull(find(SurfaceView::class.java))
    }

    @Test
    fun pageUrlOpensWebPlayerWhoseFoundStreamPlays() {
        openMatch("Lakers vs Celtics")
        var webView: WebView? = null
        waitFor { webView = playerWebView(); webView != null }
        val shadow = shadowOf(webView)
        assertEquals("https://cola.tv/truc-tiep/401", shadow.lastLoadedUrl)
        val segment = Uri.parse("https://film-cdn.example/cola/401/hls/seg7.ts")
        // Feeds the page's web view client a fake segment request, as if the page had loaded a .ts
        // file. The client answers with a body-less response. Playback then moves to the native
        // player on that CDN, using cola.tv headers and a desktop user agent.
        val response = shadow.webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl() = segment
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertEquals(null, response!!.data)
        played("film-cdn.example", "/cola/index.m3u8", "https://cola.tv/", "https://cola.tv", "Mozilla/5.0")
    }

    @Test
    fun xoicheRedirectLinkPlaysItsTargetWithXoicheHeaders() {
        openMatch("Thể Công vs Nam Định")
        // The match link goes through the redirect host. The player ends at the target's playlist,
        // with the match page as the Referer.
        played("xoiche-cdn.example", "/live/901/index.m3u8", "https://xoiche.xyz/truc-tiep/901", SportsApi.XOICHE_ORIGIN, mobileUa)
    }

    @Test
    fun directStreamsArePickedPerSourceAndOnlyTheFirstLinkDecides() {
        // Builds a match whose streams keep insertion order. It returns the URL that resolveStream
        // passes to its callback, or "" if the callback never runs.
        fun pick(source: String, vararg streams: Pair<String, String>): String {
            var got = ""
            val match = Match("m", "t", source = source, matchUrl = "https://cola.tv/truc-tiep/401", streams = linkedMapOf(*streams))
            runBlocking { resolveStream(match, viewModel) { url, _, _ -> got = url } }
            return got
        }
        // Worked picks: Saoke takes "SD 480" over HD. Phalang takes "HD 1" even though it is
        // listed last, and HD_2 when "HD 1" is absent. SocoLive takes FHD2 even as an .flv.
        // Vuasanco takes 1080p.
        assertEquals("sd.m3u8", pick("Saoke", "HD" to "hd.m3u8", "SD 480" to "sd.m3u8"))
        assertEquals("1.m3u8", pick("Phalang", "HD" to "h.m3u8", "HD_2" to "2.m3u8", "HD 1" to "1.m3u8"))
        assertEquals("2.m3u8", pick("Phalang", "HD" to "h.m3u8", "HD_2" to "2.m3u8"))
        assertEquals("f2.flv", pick("SocoLive", "M3U8" to "m.m3u8", "FHD1" to "f1.m3u8", "FHD2" to "f2.flv"))
        assertEquals("p.m3u8", pick("Vuasanco", "SD" to "s.m3u8", "1080p" to "p.m3u8"))
        // A page first: the source's fetch runs (Cola's page has no servers) and the match page is left
        assertEquals("https://cola.tv/truc-tiep/401", pick("Cola", "Web" to "https://cola.tv/embed/401", "HD" to "h.m3u8"))
    }

    @Test
    fun xoilacLinksComeFromJsonOrPageTextAndTheFirstPerNameWins() {
        // The map collects name to URL. ref holds the referer by reference, so each
        // resolveXoilacStream call shares and can replace it.
        val map = LinkedHashMap<String, String>()
        val ref = Ref.ObjectRef<String>().apply { element = SportsApi.XOILAC_REFERER }
        runBlocking {
            // Four links in order: an ajax JSON link and a direct sd link both named A, an embed
            // page named B, and a direct hd link named C.
            for ((url, name) in listOf("https://xoilacz.vip/ajax/stream?id=m&q=hd" to "A", "https://xoilacz.vip/embed/m" to "B",
                    "https://xlzcdn.example/live/m/hd.m3u8" to "C", "https://xlzcdn.example/live/m/sd.m3u8" to "A"))
                resolveXoilacStream(url, map, viewModel, mobileUa, ref, name)
        }
        // A keeps the URL from its first link, the ajax JSON, and the later sd link does not
        // replace it. B gets the fhd URL found in the embed page's text.
        assertEquals(mapOf("A" to "https://xlzcdn.example/live/m/hd.m3u8", "B" to "https://xlzcdn.example/live/m/fhd.m3u8"), map)
        // Only two requests reach xoilacz.vip, the ajax and embed ones. Both carry the referer
        // held in ref after the loop.
        assertEquals(listOf(ref.element, ref.element), StubServer.requestsTo("xoilacz.vip").map { it["referer"] })
    }

    /**
     * Depth-first search from the decor view. Returns the first view of cls, or null when none is
     * found.
     */
    private fun <T : View> find(cls: Class<T>, v: View = rule.activity.window.decorView): T? = cls.takeIf { it.isInstance(v) }?.cast(v)
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(cls, g.getChildAt(it)) } }
}
