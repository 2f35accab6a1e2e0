/*
 * Overwrites one source's saved watch history with the given films, stored as a JSON array under
 * that source's key.
 */
package com.example.hongtv.viewmodel

import android.content.Context

import com.example.hongtv.model.Film

import org.json.JSONArray
import org.json.JSONObject

internal class RemoveFromHistoryTask(
    private val current: List<Film>,
    private val context: Context,
    private val sourceId: String
) {
    fun run() {
        val historyArray = JSONArray()
        // A null description or format is stored as an empty string, so every entry has all six
        // fields.
        current.forEach { historyArray.put(JSONObject().apply { put("n", it.name); put("s", it.slug); put("t", it.thumbUrl); put("p", it.posterUrl); put("d", it.description ?: ""); put("f", it.format ?: "") }) }
        // An empty list stores an empty array rather than removing the key.
        context.getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE).edit().putString("history_list_$sourceId", historyArray.toString()).apply()
    }
}
