/*
 * Picks one playable stream URL for a match and passes it to the callback, along with the match
 * source and the stream map it came from. If the match already has streams whose first URL looks
 * like m3u8 or flv, a source-specific key ranking chooses among them and nothing is fetched.
 * Otherwise the source name picks a view-model fetch. Every path falls back to the match URL, then
 * an empty string.
 */
package com.example.hongtv

import com.example.hongtv.model.Match
import com.example.hongtv.viewmodel.MainViewModel

suspend fun resolveStream(
    match: Match,
    viewModel: MainViewModel,
    callback: (streamUrl: String, sourceUsed: String?, streams: Map<String, String>?) -> Unit
) {
    try {
        // Uppercasing makes the contains checks below case-insensitive; a null source becomes
        // empty, matches no branch, and ends in the else case.
        val sourceStr = match.source?.uppercase() ?: ""
        // Only the first value decides whether the direct path runs: a first URL without .m3u8 or
        // .flv sends control to the fetches even if a later entry is an m3u8.
        val firstStreamUrl = match.streams?.values?.firstOrNull() ?: ""

        // Ưu tiên Direct Stream m3u8/flv có sẵn trong match
        if (!match.streams.isNullOrEmpty() && (firstStreamUrl.contains(".m3u8") || firstStreamUrl.contains(".flv"))) {
            val selectedUrl: String
            
            if (sourceStr.contains("SAOKE")) {
                // Ưu tiên tìm luồng SD / 480 / 360
                selectedUrl = match.streams?.entries?.firstOrNull {
                    val key = it.key
                    // Entries are scanned in map iteration order, so with keys "HD" then "SD 480"
                    // the second wins, because "HD" holds none of the tokens.
                    key.contains("SD", true) || key.contains("480", true) || key.contains("360", true)
                }?.value ?: match.streams?.get("SD") ?: match.streams?.get("HD") ?: firstStreamUrl
            } else if (sourceStr.contains("PHALANG")) {
                // Ưu tiên HD_1, fallback sang HD_2, rồi key có chữ HD
                selectedUrl = match.streams?.entries?.firstOrNull {
                    it.key.equals("HD_1", true) || it.key.equals("HD 1", true)
                }?.value
                    ?: match.streams?.entries?.firstOrNull {
                        it.key.equals("HD_2", true) || it.key.equals("HD 2", true)
                    }?.value
                    ?: match.streams?.entries?.firstOrNull { it.key.contains("HD", true) }?.value
                    ?: firstStreamUrl
            } else {
                // Mặc định ưu tiên FHD / HD
                 selectedUrl = match.streams?.entries?.firstOrNull { it.key.contains("FHD2", true) }?.value
                     ?: match.streams?.entries?.firstOrNull { it.key.contains("FHD1", true) }?.value
                     ?: match.streams?.entries?.firstOrNull { it.key.contains("FHD", true) || it.key.contains("1080", true) }?.value
                     ?: match.streams?.get("FHD")
                     ?: match.streams?.get("HD")
                     ?: firstStreamUrl
            }

            // The whole map is passed on so the receiver can offer the other qualities.
            callback(selectedUrl, match.source, match.streams)
            return
        }

        when {
            sourceStr.contains("S8") -> {
                // In lambda-based fetches, a null or empty map makes the URL fall back to the
                // match URL, then an empty string.
                viewModel.fetchS8Streams(match) { streams ->
                    val url = streams?.get("m3u8") ?: streams?.values?.firstOrNull() ?: match.matchUrl ?: ""
                    callback(url, match.source, streams)
                }
            }
            sourceStr.contains("PHALANG") -> {
                viewModel.fetchPhalangStreams(match) { streams ->
                    val url = streams?.get("HD_1") ?: streams?.get("HD_2") ?: streams?.get("HD 1") ?: streams?.get("HD 2") ?: streams?.values?.firstOrNull() ?: match.matchUrl ?: ""
                    callback(url, match.source, streams)
                }
            }
            sourceStr.contains("SOCOLIVE") -> {
                viewModel.fetchSocoLiveStreams(match) { streams ->
                    val url = streams?.get("FHD") ?: streams?.get("HD") ?: streams?.values?.firstOrNull() ?: match.matchUrl ?: ""
                    callback(url, match.source, streams)
                }
            }
            sourceStr.contains("XOICHE") -> {
                viewModel.fetchXoicheStreams(match) { streams ->
                    val url = streams?.values?.firstOrNull() ?: match.matchUrl ?: ""
                    callback(url, match.source, streams)
                }
            }
            sourceStr.contains("GIOVANG") -> {
                viewModel.fetchGiovangStreams(match) { streams ->
                    val url = streams?.values?.firstOrNull() ?: match.matchUrl ?: ""
                    callback(url, match.source, streams)
                }
            }
            sourceStr.contains("XOILAC") -> {
                // This fetch returns its map directly, so the callback fires before resolveStream
                // returns.
                val streams = viewModel.fetchXoilacStreams(match)
                val url = streams?.values?.firstOrNull() ?: match.matchUrl ?: ""
                callback(url, match.source, streams)
            }
            else -> {
                // Mặc định lấy luồng qua fetchXoilacStreams, ưu tiên key có FHD / HD
                val streams = viewModel.fetchXoilacStreams(match)
                // The HD test also matches FHD keys, so the first key containing HD in either form
                // wins.
                val url = streams?.entries?.firstOrNull { it.key.contains("FHD", true) || it.key.contains("HD", true) }?.value
                    ?: streams?.values?.firstOrNull()
                    ?: match.matchUrl ?: ""
                callback(url, match.source, streams)
            }
        }
    } catch (e: Exception) {
        // Fallback
        callback(match.matchUrl ?: "", match.source, null)
    }
}
