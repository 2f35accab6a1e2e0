// Stands in for SocoLive's JSON host (json.vnres.co): the rooms list and today's matches from
// stubs/data, each match's time computed from the date in the path, and each room's detail.
package com.example.hongtv.stubs

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object SocoLiveSite : Site {
    private const val HOST = "json.vnres.co"

    override fun answer(req: Req): Resp? {
        Regex("/match/matches_(\\d{8})\\.json").matchEntire(req.path)?.let { m ->
            // 20:00 in Vietnam on the day asked for, in seconds
            val day = SimpleDateFormat("yyyyMMddHH", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT+7") }
                .parse(m.groupValues[1] + "20")!!.time / 1000
            return json(dataText(HOST, "matches.json")!!
                .replace("\"{{DAY_MINUS_1H}}\"", (day - 3600).toString())
                .replace("\"{{DAY_PLUS_3H}}\"", (day + 3 * 3600).toString()))
        }
        Regex("/room/(\\w+)/detail\\.json").matchEntire(req.path)?.let { m ->
            val roomNum = m.groupValues[1]
            val rooms = JSONObject(dataText(HOST, "all_live_rooms.json")!!).getJSONArray("data")
            val room = (0 until rooms.length()).map { rooms.getJSONObject(it) }.firstOrNull { it.getString("roomNum") == roomNum }
                ?: return status(404)
            val base = "https://socolive-cdn.example/live/$roomNum"
            return json(JSONObject().put("code", 200).put("data", JSONObject()
                .put("room", JSONObject().put("roomNum", roomNum).put("title", room.getString("title")))
                .put("stream", JSONObject().put("hdM3u8", "$base/hd.m3u8").put("m3u8", "$base/index.m3u8").put("flv", "$base.flv").put("hdFlv", ""))
            ).toString())
        }
        return null
    }
}
