/*
 * A film with its episodes; each episode has an embed page, an m3u8 link, or both.
 */
package com.example.hongtv.model

data class FilmDetail(
    val film: Film,
    val episodes: List<Episode>
) {
    data class Episode(val name: String, val embed: String, val m3u8: String)
}
