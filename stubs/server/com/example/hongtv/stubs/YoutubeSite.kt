// Stands in for YouTube's channel pages (/@handle/videos, /@handle/streams): HTML embedding ytInitialData
// built from data/www.youtube.com/channels.json; a channel absent there has no videos.
package com.example.hongtv.stubs

import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object YoutubeSite : Site {
    private val channelPath = Regex("/@([^/]+)(/videos|/streams)?/?")

    override fun answer(req: Req): Resp? {
        val m = channelPath.matchEntire(req.path) ?: return null
        val handle = URLDecoder.decode(m.groupValues[1].replace("+", "%2B"), "UTF-8")
        val streams = m.groupValues[2] == "/streams"
        val data = JSONObject(dataText(req.host, "channels.json") ?: "{}")
        val key = data.keys().asSequence().firstOrNull { it.equals(handle, ignoreCase = true) }
        val entry = key?.let { data.get(it) }
        if (entry is Int) return status(entry)
        if (entry is String) return html(entry)
        val items = (0 until ((entry as? JSONArray)?.length() ?: 0)).map { (entry as JSONArray).getJSONObject(it) }
        // /streams: live and upcoming first, then past items; /videos: uploads and premieres
        val shown = if (streams) items.filter { it.has("live") } + items.filter { !it.has("live") }
        else items.filter { !it.has("live") || it.optBoolean("premiere") }
        val grid = JSONArray(shown.map { JSONObject().put("richItemRenderer", JSONObject().put("content", JSONObject().put("videoRenderer", renderer(it)))) })
        val tab = JSONObject().put("tabRenderer", JSONObject().put("title", if (streams) "Trực tiếp" else "Video").put("selected", true)
            .put("content", JSONObject().put("richGridRenderer", JSONObject().put("contents", grid))))
        val initial = JSONObject().put("contents", JSONObject().put("twoColumnBrowseResultsRenderer", JSONObject().put("tabs", JSONArray().put(tab))))
        return html("<html><head><title>@$handle - YouTube</title></head><body><script>var ytInitialData = $initial;</script></body></html>")
    }

    private fun renderer(item: JSONObject): JSONObject {
        val id = item.getString("id")
        val thumbs = JSONArray(listOf("default" to 168, "hqdefault" to 336).map { (n, w) -> JSONObject().put("url", "https://i.ytimg.com/vi/$id/$n.jpg").put("width", w) })
        val r = JSONObject().put("videoId", id).put("thumbnail", JSONObject().put("thumbnails", thumbs))
            .put("title", JSONObject().put("runs", JSONArray().put(JSONObject().put("text", item.getString("title")))))
        // Every upcoming item gets the same fixed startTime here, whereas YouTube gives each
        // stream its own scheduled start.
        val style = when (item.optString("live")) {
            "live" -> "LIVE".also { r.put("badges", JSONArray().put(JSONObject().put("metadataBadgeRenderer", JSONObject().put("style", "BADGE_STYLE_TYPE_LIVE_NOW").put("label", "TRỰC TIẾP")))) }
            "upcoming" -> "UPCOMING".also { r.put("upcomingEventData", JSONObject().put("startTime", "1767225600")) }
            else -> "DEFAULT".also { r.put("lengthText", JSONObject().put("simpleText", item.getString("time"))) }
        }
        return r.put("thumbnailOverlays", JSONArray().put(JSONObject().put("thumbnailOverlayTimeStatusRenderer", JSONObject().put("style", style))))
    }
}
