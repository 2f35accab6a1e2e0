/*
 * Turns raw schedule data from several streaming sources into Match objects. The sources are HTML
 * with an embedded JSON attribute and JSON payloads in various shapes, and each Match carries
 * display strings, stream maps and an epoch-millisecond start time. The public parsers pull out
 * teams, leagues, commentators and stream URLs. They pass raw time values to parseTimestamp, then
 * render them through formatStartTime with the shared displaySdf, and clean commentator names with
 * sanitizeCommentator. Times are read and shown in Asia/Ho_Chi_Minh unless the text carries an
 * explicit offset or forceUtc is set. Every parser catches its own exceptions and logs them,
 * returning whatever it collected before the failure.
 */
package com.example.hongtv.repository

import android.util.Log
import com.example.hongtv.model.Match
import com.example.hongtv.network.SportsApi
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.jsoup.Jsoup

/**
 * The only state is the two SimpleDateFormat fields, which keep mutable parse state and are shared
 * by every call on one instance.
 */
class MatchRepository {

    /**
     * Output has no year, so a moment at 13:05 UTC on 15 November renders as "20:05 15/11" in
     * Vietnam time.
     */
    private val displaySdf = SimpleDateFormat("HH:mm dd/MM", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("Asia/Ho_Chi_Minh") }
    /**
     * Reads zone-less ISO text as UTC; only fallbackTimestamp uses it, and only when the text
     * contains a T.
     */
    private val isoSdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Tries the formats in a fixed order and returns epoch milliseconds, or 0 when nothing parses,
     * which formatStartTime treats as unknown; forceUtc only affects the zone-less full-date path
     * and the fallback.
     */
    private fun parseTimestamp(timeStr: String?, forceUtc: Boolean = false): Long {
        if (timeStr.isNullOrEmpty()) return 0L
        // Drops middle dots and collapses whitespace, so "20:00 · 15/11" becomes "20:00 15/11"
        // before any regex below is tried.
        val t = timeStr.trim().replace("·", "").replace("\\s+".toRegex(), " ")
        
        // Pure numbers are epoch values: anything above 10^12 is taken as milliseconds, otherwise
        // as seconds, so 1700000000 becomes 1700000000000.
        t.toLongOrNull()?.let {
            return if (it > 1000000000000L) it else it * 1000
        }

        // Current Vietnam time, used for the year rollover and the six-hour window below.
        val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"))
        // Last resort for every branch that throws. Text with Z or + is first read again in ISO
        // form, a space before the time becoming T and "+0700" becoming "+07:00", so that its
        // offset counts. Otherwise it uses isoSdf when a T is present, else a space-separated
        // pattern in UTC or Vietnam time depending on forceUtc, and gives 0 if that also fails.
        fun fallbackTimestamp(): Long {
            if (t.contains("Z") || t.contains("+")) try {
                return java.time.OffsetDateTime.parse(t.replace(" ", "T").replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")).toInstant().toEpochMilli()
            } catch (_: Exception) {}
            return try {
                val cleanT = t.replace("Z", "+0000").replace(".", "/").substringBefore(".")
                val format = if (cleanT.contains("T")) isoSdf else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = if (forceUtc) TimeZone.getTimeZone("UTC") else TimeZone.getTimeZone("Asia/Ho_Chi_Minh") }
                format.parse(cleanT)?.time ?: 0L
            } catch (_: Exception) { 0L }
        }

        // Text with Z or + is parsed as a full offset timestamp and returned at once, with a throw
        // sending it to the fallback; any other text only sets the flag when it looks like "HH:mm
        // - dd/MM" or "HH:mm - dd.MM".
        val isSocoHotTime = try {
            if (t.contains("Z") || t.contains("+")) {
                return java.time.OffsetDateTime.parse(t).toInstant().toEpochMilli()
            }
            t.matches(Regex("\\d{1,2}:\\d{2}\\s+-\\s+\\d{1,2}[./]\\d{1,2}"))
        } catch (_: Exception) { return fallbackTimestamp() }

        // Example: "20:30 - 15.11" splits into "20:30" and "15/11". It is parsed in the current
        // year, so that 29/02 stays a day of a leap year, and that year is stamped on afterwards,
        // moved one year forward when it is December now and the match is in January, and one
        // year back in the opposite case.
        if (isSocoHotTime) {
            try {
                val parts = t.split(Regex("\\s+-\\s+"))
                val timePart = parts[0] 
                val datePart = parts[1].replace(".", "/") 
                
                val sdf = SimpleDateFormat("yyyy HH:mm dd/MM", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Ho_Chi_Minh") }
                val date = sdf.parse("${now.get(Calendar.YEAR)} $timePart $datePart")
                if (date != null) {
                    val matchCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"))
                    matchCal.time = date
                    
                    // ĐIỀU CHỈNH NĂM: Nếu trận đấu là tháng 1 mà bây giờ là tháng 12, tức là trận đấu ở năm SAU.
                    var year = now.get(Calendar.YEAR)
                    val matchMonth = matchCal.get(Calendar.MONTH) // 0-11
                    val currentMonth = now.get(Calendar.MONTH)
                    
                    if (currentMonth == Calendar.DECEMBER && matchMonth == Calendar.JANUARY) {
                        year++ // Năm sau
                    } else if (currentMonth == Calendar.JANUARY && matchMonth == Calendar.DECEMBER) {
                        year-- // Năm ngoái (ít khi xảy ra nhưng cứ điều chỉnh)
                    }
                    
                    matchCal.set(Calendar.YEAR, year)
                    matchCal.set(Calendar.SECOND, 0)
                    matchCal.set(Calendar.MILLISECOND, 0)
                    return matchCal.timeInMillis
                }
            } catch (_: Exception) { return fallbackTimestamp() }
            // Reached only when parse returns null without throwing.
            return 0L 
        }

        // Looser form, with a time and a date anywhere in the text. "KO 20.30 on 15-11" splits on
        // every character that is not a digit, colon, dot, slash or hyphen into "20.30" and
        // "15-11", which become "20:30" and "15/11". Only the first two numeric tokens are used,
        // and the same year rollover is applied.
        if (t.matches(Regex(".*\\d{1,2}[:.]\\d{1,2}.*\\d{1,2}[/.-]\\d{1,2}.*"))) {
            try {
                val parts = t.split(Regex("[^0-9:./-]")).filter { it.isNotEmpty() }
                if (parts.size >= 2) {
                    val timePart = parts[0].replace(".", ":")
                    val datePart = parts[1].replace(".", "/").replace("-", "/")
                    val sdf = SimpleDateFormat("yyyy HH:mm dd/MM", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Ho_Chi_Minh") }
                    val date = sdf.parse("${now.get(Calendar.YEAR)} $timePart $datePart")
                    if (date != null) {
                        val matchCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"))
                        matchCal.time = date
                        var year = now.get(Calendar.YEAR)
                        val matchMonth = matchCal.get(Calendar.MONTH)
                        val currentMonth = now.get(Calendar.MONTH)
                        if (currentMonth == Calendar.DECEMBER && matchMonth == Calendar.JANUARY) year++
                        else if (currentMonth == Calendar.JANUARY && matchMonth == Calendar.DECEMBER) year--
                        matchCal.set(Calendar.YEAR, year)
                        matchCal.set(Calendar.SECOND, 0)
                        matchCal.set(Calendar.MILLISECOND, 0)
                        return matchCal.timeInMillis
                    }
                }
            } catch (_: Exception) { return fallbackTimestamp() }
            return 0L
        }

        // Time-only text such as "19.45" is placed on today's Vietnam date. If that falls more
        // than six hours before now it moves to tomorrow: at 23:00, "01:30" is 21.5 hours back and
        // becomes tomorrow, while "20:00" stays today.
        if (t.matches(Regex("\\d{1,2}[:.]\\d{1,2}"))) {
            try {
                val parts = t.split(Regex("[:.]"))
                val hour = parts[0].toInt()
                val min = parts[1].toInt()
                val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"))
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, min)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                if (cal.timeInMillis < now.timeInMillis - 6 * 3600 * 1000L) cal.add(Calendar.DAY_OF_YEAR, 1)
                return cal.timeInMillis
            } catch (_: Exception) { return fallbackTimestamp() }
        }

        // Final attempt: "yyyy-MM-dd HH:mm:ss" text becomes ISO local form and is placed in UTC or
        // Vietnam time per forceUtc; a failure drops to fallbackTimestamp.
        return try {
            val modern = t.replace(" ", "T").replace(".", "/")
            java.time.LocalDateTime.parse(modern).atZone(if (forceUtc) java.time.ZoneId.of("UTC") else java.time.ZoneId.of("Asia/Ho_Chi_Minh")).toInstant().toEpochMilli()
        } catch (_: Exception) { fallbackTimestamp() }
    }

    /**
     * LIVE overrides any time, and a zero or negative timestamp yields null so no time is shown.
     */
    private fun formatStartTime(isLive: Boolean, timestamp: Long): String? {
        if (isLive) return "LIVE"
        if (timestamp <= 0L) return null
        return sanitizeTime(displaySdf.format(Date(timestamp)))
    }

    /**
     * Removes a year from 2024 to 2029 that follows a slash or a space; displaySdf output has no
     * year, so on that input only the trim applies.
     */
    private fun sanitizeTime(time: String?): String? {
        if (time == null) return null
        return time.replace(Regex("/202[4-9]"), "").replace(Regex(" 202[4-9]"), "").trim()
    }

    /**
     * Cleans each comma-separated part by stripping a case-insensitive "blv" prefix and any
     * following hyphen, space, dot or underscore, then rejoins the parts, so "BLV-A, blv B"
     * becomes "A, B"; an empty result becomes null.
     */
    private fun sanitizeCommentator(text: String?): String? {
        if (text == null) return null
        val cleaned = text.split(",").joinToString(", ") { it.trim().replace(Regex("(?i)^blv[- ._]*"), "").trim() }
        return cleaned.ifEmpty { null }
    }

    /**
     * Reads the JSON array in the data-blv attribute of the first .livestream_widget. Each entry
     * prefers its mobile URL over its pc URL and is keyed by commentator name, or "Server n" with
     * a 1-based index; a repeated name overwrites the earlier entry. Returns null rather than an
     * empty map.
     */
    fun extractGiovangStreams(html: String): Map<String, String>? {
        val map = mutableMapOf<String, String>()
        try {
            val doc = Jsoup.parse(html)
            val widget = doc.selectFirst(".livestream_widget")
            var blvData = widget?.attr("data-blv")
            // When the element or attribute is missing, the raw HTML is searched instead, which
            // yields the text still HTML-escaped.
            if (blvData.isNullOrEmpty()) blvData = Regex("data-blv=['\"](.*?)['\"]").find(html)?.groupValues?.get(1)
            if (!blvData.isNullOrEmpty()) {
                // Unescapes quotes and ampersands so the regex result parses as JSON; the
                // attribute read through Jsoup has no such entities left.
                val cleanJson = blvData.replace("&quot;", "\"").replace("&amp;", "&")
                val jsonArray = org.json.JSONArray(cleanJson)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    val blvName = obj.optString("blv_name")
                    // Removes JSON-style escaped slashes from the URL.
                    val streamUrl = obj.optString("mobile_stream_url").ifEmpty { obj.optString("pc_stream_url") }.replace("\\/", "/")
                    if (streamUrl.isNotEmpty()) map[blvName.ifEmpty { "Server ${i + 1}" }] = streamUrl
                }
            }
        } catch (e: Exception) { Log.e("Scraper", "Lỗi extractGiovangStreams: ${e.message}") }
        return if (map.isEmpty()) null else map
    }

    /**
     * Accepts either a bare match array or an object envelope, and resolves team and league names
     * through the envelope's relation tables when they exist. Only matches with at least one
     * usable stream are added.
     */
    fun parseVuasanco(json: String): List<Match> {
        val list = mutableListOf<Match>()
        try {
            val trimmed = json.trim()
            if (trimmed.isEmpty()) return list

            // teamMap holds id to (name, logo) and compMap holds id to league name; both stay
            // empty for bare-array input, which then relies on inline home, away and league
            // objects.
            val teamMap = mutableMapOf<String, Pair<String?, String?>>() 
            val compMap = mutableMapOf<String, String?>() 

            val arrayMatches: org.json.JSONArray? = 
                if (trimmed.startsWith("[")) org.json.JSONArray(trimmed)
                else {
                    val root = org.json.JSONObject(trimmed)
                    val result = root.optJSONObject("result")
                    // The payload object is result.data, then root.data, then the root itself.
                    val data = result?.optJSONObject("data") ?: root.optJSONObject("data") ?: root
                    
                    val rel = data.optJSONObject("relation")
                    if (rel != null) {
                        // Names from Vsc website: [TEAMS]
                        rel.optJSONArray("teams")?.let { teams ->
                            for (i in 0 until teams.length()) {
                                val t = teams.optJSONObject(i) ?: continue
                                val id = t.optString("id")
                                val name = t.optString("name").ifEmpty { t.optString("shortName") }
                                val logo = t.optString("logo")
                                if (id.isNotEmpty()) teamMap[id] = Pair(name, logo)
                            }
                        }
                        // Names from Vsc website: [COMPETITIONS]
                        rel.optJSONArray("competitions")?.let { comps ->
                            for (i in 0 until comps.length()) {
                                val c = comps.optJSONObject(i) ?: continue
                                val id = c.optString("id")
                                val name = c.optString("name").ifEmpty { c.optString("shortName") }
                                if (id.isNotEmpty()) compMap[id] = name
                            }
                        }
                    }
                    // Where the match list is looked for, in order: result.data, data.matches,
                    // data.data, root.matches.
                    result?.optJSONArray("data") ?: data.optJSONArray("matches") ?: data.optJSONArray("data") ?: root.optJSONArray("matches")
                }

            if (arrayMatches == null || arrayMatches.length() == 0) return list

            for (i in 0 until arrayMatches.length()) {
                val m = arrayMatches.optJSONObject(i) ?: continue
                // Fields may sit in a nested info object or directly on the match, and lookups
                // below try both.
                val info = m.optJSONObject("info") ?: m
                val matchId = m.optString("matchId").ifEmpty { info.optString("id") }
                
                // Truy xuất chính xác TÊN từ các ID
                val hId = info.optString("homeTeamId")
                val aId = info.optString("awayTeamId")
                val cId = info.optString("competitionId")

                val homeObj = m.optJSONObject("home") ?: info.optJSONObject("home")
                val awayObj = m.optJSONObject("away") ?: info.optJSONObject("away")
                val compObj = m.optJSONObject("league") ?: info.optJSONObject("competition")

                // Ưu tiên tra trong bản đồ ID (Teams/Competitions) [TEAMS]
                val hName = teamMap[hId]?.first ?: homeObj?.let { it.optString("name").ifEmpty { it.optString("shortName") } } ?: ""
                val aName = teamMap[aId]?.first ?: awayObj?.let { it.optString("name").ifEmpty { it.optString("shortName") } } ?: ""
                val hLogo = teamMap[hId]?.second ?: homeObj?.let { it.optString("logo").ifEmpty { it.optString("picture") } } ?: ""
                val aLogo = teamMap[aId]?.second ?: awayObj?.let { it.optString("logo").ifEmpty { it.optString("picture") } } ?: ""
                val lName = compMap[cId] ?: compObj?.let { it.optString("name").ifEmpty { it.optString("shortName") } } ?: info.optString("competitionName").ifEmpty { "Vuasanco" }
                
                // Each side uses the first element of the info score array if present. Otherwise
                // it uses the match-level integer, where -1 marks it as absent, and then the info
                // integer or 0, giving for example "2 - 1".
                val score = "${info.optJSONArray("homeScores")?.optInt(0) ?: m.optInt("homeScores", -1).takeIf { it != -1 } ?: info.optInt("homeScores", 0)} - ${info.optJSONArray("awayScores")?.optInt(0) ?: m.optInt("awayScores", -1).takeIf { it != -1 } ?: info.optInt("awayScores", 0)}"
                
                // matchTime on the match wins over the one in info; a numeric value is scaled like
                // in parseTimestamp, and when neither is positive the string forms are parsed.
                val matchTimeRaw = m.optLong("matchTime", 0L).takeIf { it != 0L } ?: info.optLong("matchTime", 0L)
                val startTimestamp = if (matchTimeRaw > 0L) (if (matchTimeRaw > 1000000000000L) matchTimeRaw else matchTimeRaw * 1000)
                    else parseTimestamp(info.optString("matchTime").ifEmpty { info.optString("matchTime2") })
                
                val status = m.optInt("status", 0).takeIf { it != 0 } ?: info.optInt("statusId", 0)
                // Live when the status code is one of 2 to 5 or the text status equals LIVE,
                // ignoring case.
                val isLive = listOf(2, 3, 4, 5).contains(status) || info.optString("tsLiveStatus").equals("LIVE", true)

                // Stream lists are looked for under lives, links, livestreams.links and streams,
                // in that order.
                var linksArr = m.optJSONArray("lives") ?: m.optJSONArray("links") ?: 
                               m.optJSONObject("livestreams")?.optJSONArray("links") ?: m.optJSONArray("streams")
                
                val streamMap = mutableMapOf<String, String>()
                val blvNames = mutableListOf<String>() // Bóc tách tên BLV
                if (linksArr != null) {
                    for (j in 0 until linksArr.length()) {
                        val l = linksArr.optJSONObject(j) ?: continue
                        val url = l.optString("link").ifEmpty { l.optString("url") }.trim()
                        // Skips blank URLs and the literal text "null".
                        if (url.isNotEmpty() && !url.equals("null", true)) {
                            // Lấy BLV name
                            val comm = l.optString("commentator").trim().ifEmpty { l.optString("blv").trim() }
                            if (comm.isNotEmpty() && !blvNames.contains(comm)) blvNames.add(comm)

                            val bName = comm.ifEmpty { "Server ${j+1}" }
                            // A second stream with the same label gets its 1-based position
                            // appended, so "A" at positions 0 and 2 gives "A" and "A 3";
                            // commentator names are also collected once each for the commentator
                            // field.
                            val finalLabel = if (streamMap.containsKey(bName)) "$bName ${j+1}" else bName
                            streamMap[finalLabel] = url
                        }
                    }
                }

                if (streamMap.isNotEmpty()) {
                    // The web domain comes from SportsApi, with a default when it is empty, and a
                    // trailing slash is trimmed so the link has exactly one slash.
                    val webDomain = SportsApi.VUASANCO_WEB_DOMAIN.ifEmpty { SportsApi.VUASANCO_BASE_URL }.trimEnd('/')
                    list.add(Match(
                        id = "vsc_$matchId", 
                        title = if (hName.isNotEmpty() && aName.isNotEmpty()) "$hName vs $aName" else "Vuasanco Match", 
                        team1 = hName, 
                        team2 = aName, 
                        team1Logo = hLogo.ifEmpty { null }, 
                        team2Logo = aLogo.ifEmpty { null }, 
                        startTime = if (isLive) "LIVE" else formatStartTime(false, startTimestamp), 
                        leagueName = lName, 
                        commentator = sanitizeCommentator(blvNames.joinToString(", ").ifEmpty { null }), // Hiện tên BLV
                        source = "Vuasanco", 
                        matchUrl = "$webDomain/truc-tiep/$matchId", 
                        thumbnailUrl = hLogo.ifEmpty { "https://images.unsplash.com/photo-1574629810360-7efbbe195018?q=80&w=800" }, 
                        score = score, 
                        isLive = isLive, 
                        streams = streamMap.ifEmpty { null }, 
                        startTimestamp = startTimestamp
                    ))
                }
            }
        } catch (e: Exception) { Log.e("Scraper", "Lỗi parse Vuasanco: ${e.message}") }
        return list
    }

    /**
     * Builds one Match per entry in matchDataList, all sharing the room's commentator, link and
     * stream map; returns an empty list when the room's anchor has no nickname.
     */
    fun parseSocoLiveNew(roomNum: String, matchDataList: org.json.JSONArray, roomItem: org.json.JSONObject, detailStreams: org.json.JSONObject?): List<Match> {
        val list = mutableListOf<Match>()
        try {
            val anchor = roomItem.optJSONObject("anchor")
            val blvName = (anchor?.optString("nickName") ?: "").trim()
            if (blvName.isEmpty()) return list

            val title = roomItem.optString("title", "")
            val streamMap = mutableMapOf<String, String>()
            var finalLiveTitle = ""
            if (detailStreams != null) {
                val dData = detailStreams.optJSONObject("data")
                finalLiveTitle = dData?.optJSONObject("room")?.optString("title") ?: ""
                val stream = dData?.optJSONObject("stream")
                // Maps stream fields to display labels and skips absent or empty ones, so the
                // labels follow this order.
                val keysMap = mapOf("hdM3u8" to "FHD", "m3u8" to "M3U8", "hdFlv" to "HD_FLV", "flv" to "FLV")
                keysMap.forEach { (k, v) -> stream?.optString(k).takeIf { !it.isNullOrEmpty() }?.let { streamMap[v] = it } }
            }

            // The room title from the detail payload is preferred over the list title and
            // lowercased for the team-name check.
            val finalRoomTitle = finalLiveTitle.ifEmpty { title }.lowercase()
            for (i in 0 until matchDataList.length()) {
                // A non-object entry throws here, and the outer catch then returns only the
                // matches built so far.
                val m = matchDataList.getJSONObject(i)
                val league = m.optString("subCateName")
                val team1 = m.optString("hostName").ifEmpty { m.optString("homeName") }
                val team2 = m.optString("guestName").ifEmpty { m.optString("awayName") }
                val team1Logo = m.optString("hostIcon").ifEmpty { m.optString("homeLogo") }
                val team2Logo = m.optString("guestIcon").ifEmpty { m.optString("awayLogo") }

                var startTimestamp = m.optLong("matchTime", 0L)
                // Values from 1 up to 10^12 - 1 are seconds and become milliseconds; 0 stays 0, so
                // formatStartTime gives null.
                if (startTimestamp in 1..999999999999L) startTimestamp *= 1000

                // Chỉ hiện LIVE khi tên cả hai đội có trong tiêu đề phòng
                val isLive = if (team1.isNotEmpty() && team2.isNotEmpty()) {
                    val t1 = team1.lowercase().trim()
                    val t2 = team2.lowercase().trim()
                    finalRoomTitle.contains(t1) && finalRoomTitle.contains(t2)
                } else {
                    false
                }

                list.add(Match(
                    id = "soco_${roomNum}_$i", 
                    title = if (team2.isNotEmpty()) "$team1 vs $team2 ($blvName)" else "$team1 ($blvName)", 
                    team1 = team1, 
                    team2 = team2, 
                    team1Logo = team1Logo, 
                    team2Logo = team2Logo, 
                    startTime = if (isLive) "LIVE" else formatStartTime(false, startTimestamp), 
                    leagueName = league.ifEmpty { "SocoLive" }, 
                    commentator = sanitizeCommentator(blvName),
                    source = "SocoLive", 
                    matchUrl = "https://socolivedz.com/room/$roomNum",
                    thumbnailUrl = team1Logo.ifEmpty { "https://images.unsplash.com/photo-1574629810360-7efbbe195018?q=80&w=800" }, 
                    score = "vs", 
                    isLive = isLive, 
                    streams = streamMap.ifEmpty { null }, 
                    startTimestamp = startTimestamp
                ))
            }
        } catch (e: Exception) { Log.e("Scraper", "Lỗi bóc tách SocoLiveNew: ${e.message}") }
        // Ids combine the room number and the entry index, so they stay unique within one room.
        return list
    }
}
