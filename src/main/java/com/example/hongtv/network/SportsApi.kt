/*
 * Holds the endpoint addresses and request header values for each live-sports source, and picks
 * the Referer, Origin and User-Agent to send for a given source name and stream URL. Source names
 * are upper-cased and tested by substring, and stream URLs are lower-cased and tested by
 * fragments, in a fixed order of when branches where the first match wins. All three header
 * methods let FilmApi answer first for film sources. Many fields are var, so runtime assignments
 * change later header results; SOURCES, however, reads those fields only once, when the object is
 * initialized.
 */
package com.example.hongtv.network

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SportsApi {

    // Vuasanco dynamic
    const val VUASANCO_BASE_URL = "https://vsc9.vip"
    /**
     * These Vuasanco values are var so they can be replaced at runtime; the header methods read
     * VUASANCO_REFERER and VUASANCO_ORIGIN on every call, so a new value takes effect at once.
     */
    var VUASANCO_WEB_DOMAIN = "https://vsc9.vip"
    var VUASANCO_API_URL = "https://vsc9.vip/api/proxy/data/lives/matches"
    var VUASANCO_ORIGIN = "https://vsc9.vip"
    var VUASANCO_REFERER = "https://vsc9.vip/"

    // s8tv.com endpoints
    var S8_API_URL = "https://s8tv.com/api/fixtures/base"
    var S8_ORIGIN  = "https://s8tv.com"
    var S8_REFERER = "https://s8tv.com/"

    // Gavang dynamic
    var GAVANG_ORIGIN  = ""
    var GAVANG_REFERER = ""

    // Gavang33 dynamic
    var GAVANG33_ORIGIN = ""
    var GAVANG33_REFERER = ""
    var GAVANG33_API_URL = "https://gavangtv-api.adviceme.io/api/v1/matches"

    // Giovang dynamic
    var GIOVANG_ORIGIN = ""
    var GIOVANG_REFERER = ""
    var GIOVANG_API_URL = "https://live-api.keonhacaitp.one/storage/livestream/live.json"

    const val CHUOICHIEN_ORIGIN = "https://live.chuoichien.tv"
    const val CHUOICHIEN_REFERER = "https://live.chuoichien.tv/"

        // Saoke
    var SAOKE_API_URL         = "https://skapi.66887979.xyz/v2/saoke/home-data"
    var SAOKE_ORIGIN          = "https://sk.mediastation.live"
    var SAOKE_REFERER         = "https://sk.mediastation.live/"

    const val CHUOICHIEN_API_URL = "https://api-v2.chuoichientv.net/v2/matches?page=1&limit=20&type=blv"
    /**
     * Room listing endpoint; the per-day match list and per-room detail addresses are built by
     * getSocoLiveMatchesUrl and getSocoDetailUrl.
     */
    const val SOCOLIVE_API_URL = "https://json.vnres.co/all_live_rooms.json"
    const val SOCOLIVE_REFERER = "https://socolivedz.com/"

    const val COLA_API_URL = "https://api.cltvlv.com/api/matches"
    const val COLA_ORIGIN = "https://cola.tv"
    const val COLA_REFERER = "https://cola.tv/"
    
    const val USER_AGENT_COMMON = "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36"
    const val USER_AGENT_CHROME = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36"
    const val USER_AGENT_MOZILLA = "Mozilla/5.0"

    // Xoilac
    val XOILAC_BASE_URLS = listOf("https://xoilacz.vip", "https://xoilacz.io")
    const val XOILAC_API_URL = "https://data-api.sportflowlivez.com/v1/all/xoilacz/match/live"
    
    var XOILAC_ORIGIN = "https://xlz.domainkqt.cc"
    var XOILAC_REFERER = "https://xlz.domainkqt.cc/"
    var XOILAC_WEB_DOMAIN = ""

    var XOICHE_ORIGIN = "https://xoiche.xyz"
    /**
     * A computed getter that rebuilds the address from XOICHE_ORIGIN on every access, so
     * reassigning the origin moves the API address and referer with it.
     */
    val XOICHE_API_URL: String get() = "$XOICHE_ORIGIN/api/matches/?ordering=smart&has_stream=true"
    val XOICHE_REFERER: String get() = "$XOICHE_ORIGIN/"

        /**
         * Empty until assigned; both header methods return these values without a fallback.
         */
        var BIAOM_ORIGIN = ""
    var BIAOM_REFERER = ""
    const val BIAOM_API_URL = "https://cmsx5.mtbkta.xyz/api/live-streams"

    /**
     * The app's match cache service: the matches of the other sources (Xoilac, Phalang, S8,
     * Xoiche, Giovang, Saoke, Cola...) as a JSON list with Match's field names.
     */
    const val MATCH_CACHE_API_URL = "https://match-cache.hongtv.example/api/matches"

const val PHALANG_API_URL = "https://api.plapi202624081158.com/matches/graph"
    const val PHALANG_ORIGIN = "https://phalang1.live"
    const val PHALANG_REFERER = "https://phalang1.live/"

    /**
     * Built once when the object is first used, so each SourceConfig keeps the var values as they
     * were then; later assignments to GAVANG_ORIGIN, XOICHE_ORIGIN and the like do not reach this
     * list. SocoLive passes only referer and userAgent by name, leaving origin at the SourceConfig
     * default, and Nembien has an empty API address.
     */
    val SOURCES = listOf(
        SourceConfig("Phalang", PHALANG_API_URL, PHALANG_ORIGIN, PHALANG_REFERER, USER_AGENT_COMMON),
        SourceConfig("Vuasanco", VUASANCO_API_URL, VUASANCO_ORIGIN, VUASANCO_REFERER, USER_AGENT_COMMON),
        SourceConfig("Xoiche", XOICHE_API_URL, XOICHE_ORIGIN, XOICHE_REFERER, USER_AGENT_COMMON),
        SourceConfig("Saoke", SAOKE_API_URL, SAOKE_ORIGIN, SAOKE_REFERER, USER_AGENT_CHROME),
        SourceConfig("ChuoiChien", CHUOICHIEN_API_URL, CHUOICHIEN_ORIGIN, CHUOICHIEN_REFERER, USER_AGENT_COMMON),
        SourceConfig("SocoLive", SOCOLIVE_API_URL, referer = SOCOLIVE_REFERER, userAgent = USER_AGENT_MOZILLA),
        SourceConfig("Cola", COLA_API_URL, COLA_ORIGIN, COLA_REFERER, USER_AGENT_COMMON),
        SourceConfig("S8", S8_API_URL, S8_ORIGIN, S8_REFERER, USER_AGENT_COMMON),
        SourceConfig("Gavang", "https://accshub.io/app/uploads/match-content/update-content-initial.json", GAVANG_ORIGIN, GAVANG_REFERER, USER_AGENT_COMMON),
        SourceConfig("Gavang33", GAVANG33_API_URL, GAVANG33_ORIGIN, GAVANG33_REFERER, USER_AGENT_COMMON),
        SourceConfig("Xoilac", XOILAC_API_URL, XOILAC_ORIGIN, XOILAC_REFERER, USER_AGENT_COMMON),
        SourceConfig("Biaom", BIAOM_API_URL, BIAOM_ORIGIN, BIAOM_REFERER, USER_AGENT_COMMON),
        SourceConfig("Giovang", GIOVANG_API_URL, GIOVANG_ORIGIN, GIOVANG_REFERER, USER_AGENT_COMMON),
        SourceConfig("Nembien", "", "https://khandaia.one", "https://khandaia.one/", USER_AGENT_COMMON)
    )

    /**
     * Formats today's date as yyyyMMdd in GMT+7 rather than device time, so the file name rolls
     * over at midnight in that zone; at 18:00 UTC the GMT+7 date is already the next day.
     */
    fun getSocoLiveMatchesUrl(): String {
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("GMT+7")
        val today = sdf.format(Date())
        return "https://json.vnres.co/match/matches_$today.json"
    }

    /**
     * The room number is inserted into the path unencoded, so it must already be a valid path
     * segment.
     */
    fun getSocoDetailUrl(roomNum: String): String {
        return "https://json.vnres.co/room/$roomNum/detail.json"
    }

    /**
     * Unlike the header methods, the match here is exact on the lower-cased name, so "Gavang"
     * returns false but "Gavang HD" goes on to FilmApi; a null source becomes empty text and also
     * goes to FilmApi.
     */
    fun isFilmSource(source: String?, currentUrl: String): Boolean {
        // Sports sources are never treated as film sources
        when (source?.lowercase() ?: "") {
            "gavang33", "gavang", "vuasanco", "xoiche", "xoilac", "chuoichien", "phalang",
            "s8", "cola", "giovang", "biaom", "saoke", "socolive", "nembien" -> return false
        }
        return FilmApi.isFilmSource(source, currentUrl)
    }

    /**
     * Branch order matters: an earlier fragment test wins, so a URL containing "active" gets the
     * ChuoiChien referer even when the source is Xoilac, because that branch comes first.
     */
    fun getRefererForSource(source: String?, matchUrl: String?, currentUrl: String): String {
        val src = source?.uppercase() ?: ""
        val url = currentUrl.lowercase()
        
        // This calls FilmApi.isFilmSource directly, not the local isFilmSource, so sports source
        // names are not excluded here and FilmApi alone decides.
        if (FilmApi.isFilmSource(source, currentUrl)) {
            return FilmApi.getRefererForSource(matchUrl, currentUrl)
        }
        
        val isChuoiCDN = url.contains("edgemaxcdn") || url.contains("chuoit") || url.contains("chuoig") || url.contains("100ycdn") || url.contains("hdplaylink") || url.contains("cctv") || url.contains("active")
        val isGavangCDN = url.contains("livetl") || url.contains("playback")
        // Regex containment succeeds when the pattern matches anywhere in the URL; each
        // alternative is a bare fragment, so "ok-" matches any URL containing those three
        // characters.
        val isXoilacCDN = url.contains(Regex("""(?i)xlz|cdnlive|pro\d*cdn|buzzscore|cdn77|live2\.pro|vebo|bitly|ok-|industry|bongco|malaysiandigest|stemcell|streamby|cdn88|domainkqt|domaincdn|m3u8delivery|drovaxcontentdelivery|felnorastreamvault|streamvault|livecdn|streamhaul|quickscoreboardz|jorvak|streamcache|jorvakstreamcache"""))
        val isXoilacUrl = url.contains("xoilac") || url.contains("xlz") || url.contains("jorvak") || url.contains("streamcache") || url.contains("domaincdn") || url.contains("domainkqt") || url.contains("jorvakstreamcache")
        return when {
            // Detailed referers for specific sources
            src.contains("PHALANG") || url.contains("phalang") || url.contains("plapi") || url.contains("digitalcdn.net") -> {
                // Prefers the caller's match page when it is non-empty, otherwise a fixed Phalang
                // referer.
                if (!matchUrl.isNullOrEmpty()) matchUrl else PHALANG_REFERER
            }
            
            src.contains("SAOKE") || url.contains("saoke") || url.contains("sk.mediastation") -> {
                SAOKE_REFERER
            }
            
            src.contains("XOICHE") || url.contains("xoiche") -> {
                if (!matchUrl.isNullOrEmpty()) matchUrl else XOICHE_REFERER
            }
            
            src.contains("VUASANCO") || url.contains("vuasanco") || url.contains("ebaclofen") || url.contains("luxvip") || url.contains("/vsc/") -> {
                VUASANCO_REFERER
            }
            
            src.contains("CHUOI") || url.contains("chuoichien") || url.contains("cctv") || url.contains("active") || isChuoiCDN -> {
                CHUOICHIEN_REFERER
            }
            
            // Must stay ahead of the GAVANG branch, because "GAVANG33" also contains "GAVANG".
            src.contains("GAVANG33") -> {
                GAVANG33_REFERER
            }
            
            src.contains("GAVANG") || isGavangCDN -> {
                GAVANG_REFERER
            }
            
            src.contains("SOCO") || url.contains("socolive") -> {
                SOCOLIVE_REFERER
            }
            
            src.contains("COLA") || url.contains("cola.tv") -> {
                COLA_REFERER
            }
            
            src.contains("XOILAC") || isXoilacCDN || isXoilacUrl -> {
                XOILAC_REFERER
            }
            
            // Only null is replaced here, so an empty matchUrl is returned as empty text, unlike
            // the Phalang and Xoiche branches, which also replace empty.
            src.contains("S8") -> {
                if (matchUrl == null) S8_REFERER else matchUrl
            }
            
            // These two branches test the original currentUrl, so the fragment match is
            // case-sensitive, unlike the lower-cased url used elsewhere.
            src.contains("GIOVANG") || currentUrl.contains("giovang") -> {
                GIOVANG_REFERER
            }
            src.contains("BIAOM") || currentUrl.contains("biaom") -> {
                BIAOM_REFERER
            }
            // Any source containing XOILAC has matched earlier, so this picks XOILAC_REFERER for
            // an empty or null source with a /live/ path; other sources get matchUrl or empty
            // text.
            url.contains("/live/") -> {
                if (src.contains("XOILAC") || src.isEmpty()) XOILAC_REFERER else matchUrl ?: ""
            }
            
            else -> {
                matchUrl ?: ""
            }
        }
    }

    /**
     * Returns null when no origin applies. A film source whose FilmApi origin is null falls
     * through to the sports rules below, which follow the same order as getRefererForSource.
     */
    fun getOriginForSource(source: String?, currentUrl: String, referer: String = ""): String? {
        val src = source?.uppercase() ?: ""
        val url = currentUrl.lowercase()
        
        if (FilmApi.isFilmSource(source, currentUrl)) {
            val filmOrigin = FilmApi.getOriginForSource(currentUrl)
            if (filmOrigin != null) {
                return filmOrigin
            }
        }

        val isChuoiCDN = url.contains("edgemaxcdn") || url.contains("chuoit") || url.contains("chuoig") || url.contains("100ycdn") || url.contains("hdplaylink") || url.contains("cctv") || url.contains("active")
        val isGavangCDN = url.contains("livetl") || url.contains("playback")
        val isXoilacCDN = url.contains(Regex("""(?i)xlz|cdnlive|pro\d*cdn|buzzscore|cdn77|live2\.pro|vebo|bitly|ok-|industry|bongco|malaysiandigest|stemcell|streamby|cdn88|domainkqt|domaincdn|m3u8delivery|drovaxcontentdelivery|felnorastreamvault|streamvault|livecdn|streamhaul|quickscoreboardz|jorvak|streamcache|jorvakstreamcache"""))
        val isXoilacUrl = url.contains("xoilac") || url.contains("xlz") || url.contains("jorvak") || url.contains("streamcache") || url.contains("domaincdn") || url.contains("domainkqt") || url.contains("jorvakstreamcache")
        return when {
            src.contains("PHALANG") || url.contains("phalang") || url.contains("plapi") || url.contains("digitalcdn.net") -> {
                PHALANG_ORIGIN
            }
            
            src.contains("SAOKE") || url.contains("saoke") || url.contains("sk.mediastation") -> {
                SAOKE_ORIGIN
            }
            
            src.contains("XOICHE") || url.contains("xoiche") -> {
                XOICHE_ORIGIN
            }
            
            src.contains("VUASANCO") || url.contains("vuasanco") || url.contains("ebaclofen") || url.contains("luxvip") || url.contains("/vsc/") -> {
                VUASANCO_ORIGIN
            }
            
            src.contains("CHUOI") || url.contains("chuoichien") || url.contains("cctv") || url.contains("active") || isChuoiCDN -> {
                val rUrl = getRefererForSource(source, null, currentUrl)
                try {
                    val u = android.net.Uri.parse(rUrl)
                    if (u.host != null) "${u.scheme}://${u.host}" else CHUOICHIEN_ORIGIN
                } catch (e: Exception) {
                    CHUOICHIEN_ORIGIN
                }
            }

            src.contains("GAVANG33") -> {
                GAVANG33_ORIGIN.ifEmpty { "https://gavang33.live" }
            }

            src.contains("GAVANG") || isGavangCDN -> {
                GAVANG_ORIGIN.ifEmpty { "https://gavanglink.store" }
            }
            src.contains("SOCO") || url.contains("socolive") -> {
                // Trailing slashes are stripped so the referer text takes the origin form, with
                // scheme and host only.
                SOCOLIVE_REFERER.trimEnd('/')
            }
            src.contains("COLA") || url.contains("cola.tv") -> {
                COLA_ORIGIN
            }
            src.contains("XOILAC") || isXoilacCDN || isXoilacUrl -> {
                XOILAC_ORIGIN
            }
            src.contains("S8") -> {
                S8_ORIGIN
            }
            // Can return empty text, not null, while GIOVANG_ORIGIN or BIAOM_ORIGIN is unassigned.
            src.contains("GIOVANG") || currentUrl.contains("giovang") -> {
                GIOVANG_ORIGIN
            }
            src.contains("BIAOM") || currentUrl.contains("biaom") -> {
                BIAOM_ORIGIN
            }
            url.contains("/live/") -> {
                // Unlike the referer method, sources other than Xoilac get null here instead of a
                // match page.
                if (src.contains("XOILAC") || src.isEmpty()) XOILAC_ORIGIN else null
            }
            else -> {
                // Falls back to the scheme and host of the caller's referer; a referer without a
                // host, such as a bare path, gives null.
                if (!referer.isNullOrEmpty()) {
                    try {
                        val uri = android.net.Uri.parse(referer)
                        if (uri.host != null) "${uri.scheme}://${uri.host}" else null
                    } catch (e: Exception) {
                        null
                    }
                } else null
            }
        }
    }

    /**
     * Uses the local isFilmSource, so the listed sports names never reach FilmApi here, unlike the
     * Referer and Origin methods.
     */
    fun getUserAgentForSource(source: String?, currentUrl: String): String {
        val src = source?.uppercase() ?: ""
        val url = currentUrl.lowercase()
        
        if (isFilmSource(source, currentUrl)) {
            return FilmApi.getUserAgent()
        }
        
        // This pattern differs from the one in the other methods: it also covers "xoilac",
        // "100ycdn" and any "/live/" path, so every URL with a /live/ segment gets the mobile
        // agent.
        val isXoilacPattern = Regex("""(?i)xoilac|xlz|cdnlive|pro\d*cdn|buzzscore|100ycdn|live2\.pro|vebo|bitly|malaysiandigest|stemcell|streamby|cdn88|felnorastreamvault|streamvault|livecdn|streamhaul|quickscoreboardz|jorvak|streamcache|jorvakstreamcache|/live/channel|/live/""")
        val isXoilacUrlRaw = src.contains("XOILAC") || isXoilacPattern.containsMatchIn(url)
        
        // The source checks use the upper-cased name, while the URL checks after them use the
        // original currentUrl and so are case-sensitive.
        val useMobileAgent = isXoilacUrlRaw || 
                        src.contains("SOCO") || 
                        src.contains("GAVANG") || 
                        src.contains("GAVANG33") ||
                        currentUrl.contains("cloudflarestream") ||
                        currentUrl.contains("vmttv") ||
                        currentUrl.contains("qd.je") ||
                        currentUrl.contains("bongco") ||
                        currentUrl.contains("bongco50")
        
        if (useMobileAgent) return USER_AGENT_COMMON
        
        return when {
            // Sources such as Cola, S8 excepted, or an unknown name with no matching URL fall
            // through to the short agent string; Saoke gets the mobile agent here even though
            // SOURCES pairs it with USER_AGENT_CHROME.
            src.contains("CHUOI") || src.contains("S8") || currentUrl.contains("chuoichien") || src.contains("GIOVANG") || src.contains("SAOKE") || src.contains("VUASANCO") || src.contains("XOICHE") || src.contains("PHALANG") -> {
                USER_AGENT_COMMON
            }
            else -> {
                USER_AGENT_MOZILLA
            }
        }
    }

}
