/*
 * Saves the given match as JSON under a single key, so each call replaces the previously saved
 * match.
 */
package com.example.hongtv.viewmodel

import android.content.Context

import com.example.hongtv.model.Match

import org.json.JSONObject

internal class SaveLastWatchedTask(
    private val context: Context,
    private val match: Match
) {
    fun run() {
        val prefs = context.getSharedPreferences("hongtv_last_watched", Context.MODE_PRIVATE)
        val json = JSONObject().apply {
            put("id", match.id); put("title", match.title); put("matchUrl", match.matchUrl); put("source", match.source); put("thumbnailUrl", match.thumbnailUrl)
            // The streams entry is written only when streams is non-null, with each map entry
            // copied into a nested object.
            match.streams?.let { streamMap -> val streamsJson = JSONObject(); for ((k, v) in streamMap) streamsJson.put(k, v); put("streams", streamsJson) }
        }
        prefs.edit().putString("last_match", json.toString()).apply()
    }
}
