/*
 * Turns one candidate stream URL into an entry in a shared name-to-link map. A URL that already
 * looks like an m3u8 or flv link is stored directly. Any other URL is fetched, and a playable link
 * is pulled out of the JSON or text it returns. Many callers share the map, so every write happens
 * under its lock and keeps the first link stored for a name.
 */
package com.example.hongtv.viewmodel

import kotlin.jvm.internal.Ref
import okhttp3.Request
import org.json.JSONObject

internal suspend fun resolveXoilacStream(
    streamUrl: String, streamMap: MutableMap<String, String>,
    model: MainViewModel, ua: String, target: Ref.ObjectRef<String>, finalName: String
) {
    val lowerUrl = streamUrl.lowercase()
    // A URL counts as video when .m3u8 or .flv ends it or comes just before a query, as in
    // "a/b.m3u8?t=1".
    val isVideo = lowerUrl.endsWith(".m3u8") || lowerUrl.contains(".m3u8?") ||
            lowerUrl.endsWith(".flv") || lowerUrl.contains(".flv?")

    // Video-looking URLs that contain ajax fall through to the fetch branch instead of being
    // stored.
    if (isVideo && !lowerUrl.contains("ajax")) {
        synchronized(streamMap) {
            // Skips a link already stored under any name and never overwrites a name, so the first
            // entry for a name wins.
            if (!streamMap.containsValue(streamUrl) && !streamMap.containsKey(finalName)) streamMap[finalName] = streamUrl
        }
    } else {
        try {
            // The Referer is read from the shared target reference at the moment the call is made.
            val vReq = Request.Builder().url(streamUrl).header("User-Agent", ua).header("Referer", target.element).build()
            model.client.newCall(vReq).execute().use { resp ->
                if (resp.isSuccessful) {
                    val bodyStr = resp.body!!.string()
                    var realLink: String? = null

                    if (bodyStr.trim().startsWith("{")) {
                        try {
                            val videoObj = JSONObject(bodyStr)
                            // Takes the first non-empty field among link, url and stream;
                            // malformed JSON leaves realLink null.
                            realLink = videoObj.optString("link").ifEmpty { videoObj.optString("url").ifEmpty { videoObj.optString("stream") } }
                        } catch (_: Exception) {}
                    } else {
                        val quoteRegex = Regex("[\"'](https?[:/]+[^\"']+\\.(?:m3u8|flv)[^\"']*)[\"']")
                        val trailingRegex = Regex("(https?[:/]+[^\\s\"'<>]+?\\.(?:m3u8|flv)[^\\s\"'<>]*)$")

                        // A quoted link anywhere in the body wins; otherwise a link ending the body
                        realLink = (quoteRegex.find(bodyStr)?.groupValues?.get(1)
                            ?: trailingRegex.find(bodyStr.trim())?.groupValues?.get(1))
                    }

                    if (realLink != null) {
                        // Unescapes JSON-style slashes, then applies the same video and ajax test
                        // as above.
                        realLink = realLink.replace("\\/", "/")
                        val rLower = realLink.lowercase()
                        val rIsVideo = rLower.endsWith(".m3u8") || rLower.contains(".m3u8?") || rLower.endsWith(".flv") || rLower.contains(".flv?")
                        if (rIsVideo && !rLower.contains("ajax")) {
                            synchronized(streamMap) { if (!streamMap.containsValue(realLink) && !streamMap.containsKey(finalName)) streamMap[finalName] = realLink }
                        }
                    }
                }
            }
        } catch (_: Exception) {}
    }
}
