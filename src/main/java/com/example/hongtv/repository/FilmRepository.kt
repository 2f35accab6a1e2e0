/*
 * Turns the film APIs' answers into Film and FilmDetail values. The JSON sources (nguonc, kkphim,
 * vsmov, tecede) keep their films under items, data.items or data; MotChill answers in the React
 * server component format (text/x-component), one "id:JSON" row per line, and its films are the
 * objects in those rows that carry a name and a slug. Relative image paths get the CDN prefix the
 * answer names. Every parser catches its own exceptions and returns what it has.
 */
package com.example.hongtv.repository

import android.util.Log
import com.example.hongtv.model.Film
import com.example.hongtv.model.FilmDetail
import org.json.JSONArray
import org.json.JSONObject

class FilmRepository {

    fun parseFilmList(body: String, sourceId: String): List<Film> {
        val films = mutableListOf<Film>()
        try {
            val text = body.trim()
            if (text.startsWith("{") || text.startsWith("[")) {
                val root: Any = if (text.startsWith("[")) JSONArray(text) else JSONObject(text)
                val obj = root as? JSONObject
                val data = obj?.opt("data")
                val items = (root as? JSONArray) ?: obj?.optJSONArray("items")
                    ?: (data as? JSONObject)?.optJSONArray("items") ?: (data as? JSONArray)
                    ?: return films
                // kkphim's v1 API names its image host beside the items, the list API in pathImage
                val cdn = (data as? JSONObject)?.optString("APP_DOMAIN_CDN_IMAGE").orEmpty()
                    .ifEmpty { obj?.optString("pathImage").orEmpty() }
                for (i in 0 until items.length()) items.optJSONObject(i)?.let { toFilm(it, cdn) }?.let { films.add(it) }
            } else {
                // MotChill: "1:{...}" rows; a row that is not JSON is skipped
                text.lineSequence().forEach { line ->
                    val json = line.substringAfter(':', "")
                    val row: Any? = try { if (json.startsWith("[")) JSONArray(json) else JSONObject(json) } catch (_: Exception) { null }
                    collectObjects(row) { it.has("slug") && it.has("name") }.forEach { o -> toFilm(o, "")?.let { films.add(it) } }
                }
            }
        } catch (e: Exception) { Log.e("FilmRepository", "Lỗi parse danh sách phim ($sourceId): ${e.message}") }
        return films.distinctBy { it.slug }
    }

    /**
     * Reads a film and the episodes of its first server: movie.episodes or episodes at the root,
     * each server holding items (nguonc) or server_data (kkphim, vsmov, tecede). MotChill's row
     * holding an episodes list is the film. Returns null when no film is found.
     */
    fun parseFilmDetail(body: String, sourceId: String): FilmDetail? {
        try {
            val text = body.trim()
            val root = if (text.startsWith("{")) JSONObject(text) else text.lineSequence()
                .mapNotNull { line -> try { JSONObject(line.substringAfter(':', "")) } catch (_: Exception) { null } }
                .flatMap { collectObjects(it) { o -> o.has("episodes") } }.firstOrNull() ?: return null
            val movie = root.optJSONObject("movie") ?: root
            val film = toFilm(movie, "") ?: return null
            val servers = movie.optJSONArray("episodes") ?: root.optJSONArray("episodes") ?: JSONArray()
            val first = servers.optJSONObject(0)
            val items = first?.optJSONArray("items") ?: first?.optJSONArray("server_data") ?: servers
            val episodes = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map {
                FilmDetail.Episode(
                    name = it.optString("name"),
                    embed = it.optString("embed").ifEmpty { it.optString("link_embed") },
                    m3u8 = it.optString("m3u8").ifEmpty { it.optString("link_m3u8") }
                )
            }.filter { it.embed.isNotEmpty() || it.m3u8.isNotEmpty() }
            return FilmDetail(film, episodes)
        } catch (e: Exception) { Log.e("FilmRepository", "Lỗi parse chi tiết phim ($sourceId): ${e.message}") }
        return null
    }

    private fun toFilm(o: JSONObject, cdn: String): Film? {
        val name = o.optString("name")
        val slug = o.optString("slug")
        if (name.isEmpty() || slug.isEmpty()) return null
        fun image(vararg keys: String): String {
            val url = keys.map { o.optString(it) }.firstOrNull { it.isNotEmpty() } ?: ""
            return if (url.isEmpty() || url.startsWith("http") || cdn.isEmpty()) url else cdn.trimEnd('/') + "/" + url.trimStart('/')
        }
        return Film(
            name = name,
            slug = slug,
            thumbUrl = image("thumb_url", "thumbnail", "poster_url"),
            posterUrl = image("poster_url", "poster", "thumb_url"),
            description = o.optString("description").ifEmpty { o.optString("content") }.ifEmpty { null },
            format = o.optString("quality").ifEmpty { o.optString("episode_current") }.ifEmpty { o.optString("current_episode") }.ifEmpty { null }
        )
    }

    /** Every JSON object inside value, itself included, that satisfies accept. */
    private fun collectObjects(value: Any?, accept: (JSONObject) -> Boolean): List<JSONObject> = when (value) {
        is JSONObject -> (if (accept(value)) listOf(value) else emptyList()) +
            value.keys().asSequence().flatMap { collectObjects(value.opt(it), accept) }
        is JSONArray -> (0 until value.length()).flatMap { collectObjects(value.opt(it), accept) }
        else -> emptyList()
    }
}
