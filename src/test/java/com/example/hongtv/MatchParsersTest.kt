/*
 * Unit-tests MatchRepository's parsers and RoomQualityComparator on literal JSON and HTML, with no
 * network. The tests cover how Vuasanco arrays and envelopes become matches and how times in
 * several forms map to one timestamp. They also cover when a SocoLive match counts as live, how
 * Giovang streams are read from a widget or a raw attribute, and the order room qualities sort in.
 */
package com.example.hongtv

import com.example.hongtv.repository.MatchRepository
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchParsersTest {
    private val repo = MatchRepository()

    @Test
    fun vuasancoBareArrayLabelsStreamsAndSkipsNullLinks() {
        // Status 2 is expected to show as LIVE, and match 2, whose only link is null after
        // trimming, is dropped entirely, so single() holds.
        val list = repo.parseVuasanco("""[{"matchId":"1","status":2,"home":{"name":"A"},"away":{"shortName":"B"},"league":{"name":"L"},
            "links":[{"url":"https://v/1.m3u8","commentator":"BLV X"},{"url":"null"},{"url":"https://v/2.m3u8","commentator":"BLV X"},{"link":"https://v/3.m3u8"}]},
            {"matchId":"2","home":{"name":"C"},"away":{"name":"D"},"links":[{"url":" null "}]}]""")
        val m = list.single()
        // The id gains the vsc_ prefix, a missing away name falls back to shortName, and the BLV
        // prefix is stripped from the commentator.
        assertEquals(listOf("vsc_1", "A vs B", "L", "LIVE", "X"), listOf(m.id, m.title, m.leagueName, m.startTime, m.commentator))
        // A stream is keyed by its commentator, a repeated commentator gets the link's 1-based
        // position appended (BLV X 3 counts the skipped null link), and a link without one becomes
        // Server plus its position. The link field is accepted in place of url.
        assertEquals(mapOf("BLV X" to "https://v/1.m3u8", "BLV X 3" to "https://v/2.m3u8", "Server 4" to "https://v/3.m3u8"), m.streams)
    }

    @Test
    fun vuasancoEnvelopeNamesTeamsAndLeagueFromRelationTables() {
        // Team names, logo and league are looked up by id in the relation tables, and the first
        // elements of the score arrays are joined as 3 - 0. A match that has only a matchTime is
        // not live.
        val m = repo.parseVuasanco("""{"data":{"relation":{"teams":[{"id":"h","name":"Home FC","logo":"https://v/h.png"},{"id":"a","shortName":"Away"}],
            "competitions":[{"id":"c","name":"Cup"}]},"matches":[{"matchId":"9","info":{"homeTeamId":"h","awayTeamId":"a","competitionId":"c",
            "homeScores":[3],"awayScores":[0],"matchTime":1700000000000},"lives":[{"link":"https://v/9.m3u8"}]}]}}""").single()
        assertEquals(listOf("Home FC vs Away", "https://v/h.png", "Cup", "3 - 0", "05:13 15/11", false), listOf(m.title, m.team1Logo, m.leagueName, m.score, m.startTime, m.isLive))
    }

    @Test
    fun timesInSecondsMillisOffsetLocalAndSocoFormsMeanTheSameMoment() {
        fun at(time: String) = repo.parseVuasanco("""[{"matchId":"t","info":{"matchTime":"$time"},"links":[{"url":"https://v/t.m3u8"}]}]""").single()
        fun atNumber(time: Long) = repo.parseVuasanco("""[{"matchId":"t","matchTime":$time,"links":[{"url":"https://v/t.m3u8"}]}]""").single()
        // The same instant given in seconds or in milliseconds must produce the same millisecond
        // timestamp.
        assertEquals(1700000000000L, atNumber(1700000000).startTimestamp)
        assertEquals(1700000000000L, atNumber(1700000000000).startTimestamp)
        // All four string forms must give one instant: a Z suffix, with or without T, means UTC,
        // and a time without a zone is read seven hours ahead of UTC, matching the explicit +0700
        // form.
        assertEquals(1763211900000L, at("2025-11-15T13:05:00Z").startTimestamp)
        assertEquals(1763211900000L, at("2025-11-15 20:05:00").startTimestamp)
        assertEquals(1763211900000L, at("2025-11-15 13:05:00Z").startTimestamp)
        assertEquals(1763211900000L, at("2025-11-15T20:05:00+0700").startTimestamp)
        // The hour:minute - day.month form is rewritten as hour:minute day/month for display, and
        // text that is not a time leaves startTime null.
        assertEquals("20:30 15/11", at("20:30 - 15.11").startTime)
        assertNull(at("sắp đá").startTime)
    }

    @Test
    fun socoLiveIsLiveOnlyWhenTheRoomTitleNamesBothTeams() {
        // The two rows use different team keys (hostName/guestName and homeName/awayName) and give
        // matchTime in seconds and in milliseconds.
        val matches = JSONArray("""[{"hostName":"Hà Nội","guestName":"Viettel","matchTime":1700000000},{"homeName":"A","awayName":"B","matchTime":1700000000000}]""")
        val detail = JSONObject("""{"data":{"room":{"title":"Hà Nội vs Viettel"},"stream":{"hdM3u8":"","m3u8":"https://s/i.m3u8","flv":"https://s/f.flv"}}}""")
        // The detail's room title names the first pair, so only the first match is live. Without
        // detail, the list title, compared case-insensitively, makes the second one live.
        val withDetail = repo.parseSocoLiveNew("7", matches, JSONObject("""{"title":"A vs B","anchor":{"nickName":"BLV-Tèo"}}"""), detail)
        assertEquals(listOf(true, false), withDetail.map { it.isLive })
        assertEquals(listOf("LIVE", "05:13 15/11"), withDetail.map { it.startTime })
        assertEquals(listOf(1700000000000L, 1700000000000L), withDetail.map { it.startTimestamp })
        // An empty hdM3u8 is skipped, and the remaining streams are keyed M3U8 and FLV, even for a
        // match that is not live.
        assertEquals(mapOf("M3U8" to "https://s/i.m3u8", "FLV" to "https://s/f.flv"), withDetail[1].streams)
        // The BLV- prefix is stripped from the anchor's nickname.
        assertEquals("Tèo", withDetail[0].commentator)
        // Without the detail the list's title decides
        assertEquals(listOf(false, true), repo.parseSocoLiveNew("7", matches, JSONObject("""{"title":"a vs b","anchor":{"nickName":"X"}}"""), null).map { it.isLive })
        // A blank anchor nickname yields no matches at all.
        assertTrue(repo.parseSocoLiveNew("8", matches, JSONObject("""{"title":"A vs B","anchor":{"nickName":" "}}"""), detail).isEmpty())
    }

    @Test
    fun giovangStreamsFromTheWidgetOrTheRawAttribute() {
        // Within the widget, mobile_stream_url wins over pc_stream_url and escaped slashes are
        // unescaped. An entry without blv_name is keyed Server plus its 1-based position.
        assertEquals(mapOf("A" to "https://g/m.m3u8", "Server 2" to "https://g/pc2.m3u8"), repo.extractGiovangStreams(
            """<div class="livestream_widget" data-blv='[{"blv_name":"A","mobile_stream_url":"https:\/\/g\/m.m3u8","pc_stream_url":"https://g/p.m3u8"},{"pc_stream_url":"https://g/pc2.m3u8"}]'></div>"""))
        // An HTML-entity-encoded attribute is decoded, including the &amp; inside the URL.
        assertEquals(mapOf("B" to "https://g/b.m3u8?a=1&b=2"), repo.extractGiovangStreams(
            """<span data-blv="[{&quot;blv_name&quot;:&quot;B&quot;,&quot;pc_stream_url&quot;:&quot;https://g/b.m3u8?a=1&amp;b=2&quot;}]"></span>"""))
        // A page with no stream attribute gives null, not an empty map.
        assertNull(repo.extractGiovangStreams("<p>Chưa có luồng</p>"))
    }

    @Test
    fun roomQualityOrderPutsHd1ThenHd2ThenHdAndSourceLast() {
        val rooms = listOf("Source", "SD", "HD", "HD 2", "HD_1").associateWith { "u" }
        // Numbered HD rooms sort first by their number, then plain HD, then SD, with Source last.
        assertEquals(listOf("HD_1", "HD 2", "HD", "SD", "Source"), rooms.entries.sortedWith(RoomQualityComparator()).map { it.key })
    }
}
