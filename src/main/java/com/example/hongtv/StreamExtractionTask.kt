/*
 * Fetches stream rooms for a match and writes the results into the caller's Compose state. The
 * room map is filled only while it is still empty, and a preferred URL is chosen and published.
 * When no URL and no rooms exist and the match has no matchUrl, the selection is cleared.
 */
package com.example.hongtv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.hongtv.model.Match
import com.example.hongtv.viewmodel.MainViewModel

suspend fun streamExtractionTask(
    viewModel: MainViewModel,
    match: Match,
    availableRooms: SnapshotStateMap<String, String>,
    extractedStreamUrl: MutableState<String?>,
    isExtracting: MutableState<Boolean>,
    selectedMatch: MutableState<Match?>
) {
    val streams = viewModel.fetchXoilacStreams(match)
    if (!streams.isNullOrEmpty()) {
        // Existing rooms are kept, so a later call never overwrites them.
        if (availableRooms.isEmpty()) {
            availableRooms.putAll(streams)
        }
        // Prefer an FHD stream, otherwise take the first one available
        val bestMatch = streams.entries.firstOrNull { 
            it.key.contains("FHD", ignoreCase = true) || it.value.contains("fhd", ignoreCase = true)
        }?.value ?: streams.values.firstOrNull()
        
        if (bestMatch != null) {
            extractedStreamUrl.value = bestMatch
            // The extracting flag is cleared only here, so an empty or null fetch leaves it
            // unchanged.
            isExtracting.value = false
        }
    }
    
    if (extractedStreamUrl.value == null && availableRooms.isEmpty()) {
        if (match.matchUrl == null) {
            selectedMatch.value = null
        }
    }
}
