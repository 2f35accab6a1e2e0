/*
 * Checks the live tab's match list in the view model. The first test waits for three expected
 * titles to appear on screen. The second feeds mergeMatches duplicate and new matches after a
 * failing fetch. It then checks the merged list: unique ids, earlier ids kept, live matches first
 * and the rest in ascending start time.
 */
package com.example.hongtv

import android.os.Looper
import com.example.hongtv.model.Match
import com.example.hongtv.network.SportsApi
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LiveMatchesTest : AppTest() {
    @Test
    fun liveTabShowsMatchesOfSocoLiveVuasancoAndTheCache() {
        listOf("Real Madrid vs Barcelona", "Manchester United vs Liverpool", "Arsenal vs Chelsea").forEach { waitForText(it) }
    }

    @Test
    fun mergeKeepsOneMatchPerIdLiveFirstAndSurvivesAFailingSource() {
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            viewModel.matches.value.mapNotNull { it.source }.containsAll(listOf("SocoLive", "Vuasanco", "Xoilac"))
        }
        val before = viewModel.matches.value.map { it.id }
        val vsc = SportsApi.SOURCES.first { it.name == "Vuasanco" }
        // A fetch from a failing path must leave earlier matches in place, as the containsAll
        // check below requires.
        viewModel.fetchApiSource(vsc.copy(apiUrl = vsc.apiUrl + "/gone"))
        // vsc_5002 arrives twice, and the live entry titled mới is the one expected to remain.
        viewModel.mergeMatches(listOf(Match("vsc_5002", "mới", isLive = true), Match("vsc_5002", "bản sao"), Match("x_1", "sớm", startTimestamp = 1)))
        val after = viewModel.matches.value
        val ids = after.map { it.id }
        assertEquals(ids.distinct(), ids)
        assertTrue(ids.containsAll(before + "x_1"))
        assertEquals("mới", after.single { it.id == "vsc_5002" }.title)
        // dropWhile removes the leading run of live matches, so anything left must be non-live and
        // ordered by start time.
        val rest = after.dropWhile { it.isLive }
        assertFalse(rest.any { it.isLive })
        assertEquals(rest.sortedBy { it.startTimestamp }, rest)
    }
}
