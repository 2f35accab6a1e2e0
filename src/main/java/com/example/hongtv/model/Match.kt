/*
 * Immutable value for one match card: teams, league, time, commentator, the page it comes from and
 * its streams.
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
    val source: String? = null,
    val matchUrl: String? = null,
    val thumbnailUrl: String? = null,
    val score: String? = null,
    val isLive: Boolean = false,
    val streams: Map<String, String>? = null,
    val startTimestamp: Long = 0L
)
