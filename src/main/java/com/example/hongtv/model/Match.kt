/*
 * Immutable value for one match card: teams, league, time, commentator, the page it comes from and
 * its streams. The parsers build it with category, link, thumbnail and streamLinks; the player code
 * reads the same values as source, matchUrl, thumbnailUrl and streams.
 */
package com.example.hongtv.model

data class Match(
    val id: String,
    val title: String,
    val team1: String = "",
    val team2: String = "",
    val team1Logo: String? = null,
    val team2Logo: String? = null,
    val startTime: String? = null,
    val leagueName: String? = null,
    val commentator: String? = null,
    val category: String? = null,
    val link: String? = null,
    val thumbnail: String? = null,
    val score: String? = null,
    val isLive: Boolean = false,
    val streamLinks: Map<String, String>? = null,
    val startTimestamp: Long = 0L
) {
    val source: String? get() = category
    val matchUrl: String? get() = link
    val thumbnailUrl: String? get() = thumbnail
    val streams: Map<String, String>? get() = streamLinks
}
