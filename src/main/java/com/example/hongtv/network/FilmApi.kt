/*
 * Builds request URLs and HTTP header values for a fixed list of film sources. Each URL builder
 * switches on FilmSource.id, and an unknown id falls through to the default "/api/..." layout. The
 * header helpers look only at URL text. isFilmSource decides whether a stream belongs to this
 * group. getRefererForSource and getOriginForSource then choose header values by the first
 * substring that matches. None of these functions hold state, so they can be called in any order.
 */
package com.example.hongtv.network

import java.net.URI
import java.net.URLEncoder
import java.util.Locale

object FilmApi {
    /**
     * id is the only field the URL builders branch on; baseUrl is prefixed to most paths.
     */
    data class FilmSource(val name: String, val baseUrl: String, val id: String)

    /**
     * The "motchild" id is what the URL builders match, while the header helpers test URLs for
     * "motchill".
     */
    val SOURCES = listOf(
        FilmSource("Nguồn C", "https://phim.nguonc.com", "nguonc"),
        FilmSource("KKPhim", "https://phimapi.com", "kkphim"),
        FilmSource("VSMov", "https://vsmov.com", "vsmov"),
        FilmSource("Tecede", "https://movie1-api-worker.moviehost532.example", "tecede"),
        FilmSource("MotChill", "https://motchillw.sh", "motchild")
    )

    /**
     * User-Agent giả lập thiết bị Pixel 9 chạy Android 15.
     */
    fun getUserAgent(): String {
        /**
         * Returns the same fixed desktop-style Android Chrome string on every call.
         */
        return "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36"
    }

    // API Endpoints
    fun getFilmLatestUrl(source: FilmSource): String {
        // The "motchild" branch returns only the site root, so its result is a page rather than an
        // API path.
        return when (source.id) {
            "kkphim" -> "${source.baseUrl}/danh-sach/phim-moi-cap-nhat"
            "vsmov" -> "${source.baseUrl}/api/danh-sach/phim-moi-cap-nhat"
            "tecede" -> "${source.baseUrl}/films/phim-moi"
            "motchild" -> "${source.baseUrl}/" // Homepage MotChill
            else -> "${source.baseUrl}/api/films/phim-moi-cap-nhat"
        }
    }

    fun getFilmSearchUrl(source: FilmSource, keyword: String): String {
        // Form-style encoding turns spaces into "+", so "tình yêu" becomes "t%C3%ACnh+y%C3%AAu".
        val encodedKeyword = URLEncoder.encode(keyword, "UTF-8")
        return when (source.id) {
            "kkphim" -> "${source.baseUrl}/v1/api/tim-kiem?keyword=$encodedKeyword"
            "vsmov" -> "${source.baseUrl}/api/tim-kiem?keyword=$encodedKeyword"
            "tecede" -> "https://phim.nguonc.com/api/films/search?keyword=$encodedKeyword" // Tecede tìm kiếm qua API của Nguồn C
            "motchild" -> "${source.baseUrl}/searchapi/search?q=$encodedKeyword"
            else -> "${source.baseUrl}/api/films/search?keyword=$encodedKeyword"
        }
    }

    /**
     * substringAfter cuts at the first ":", so "kkphim:abc" gives "abc" and "a:b:c" gives "b:c"; a
     * slug without ":" is used unchanged.
     */
    fun getFilmDetailUrl(source: FilmSource, slug: String): String {
        return when (source.id) {
            "kkphim" -> {
                val actualSlug = if (slug.contains(":")) slug.substringAfter(":") else slug
                "${source.baseUrl}/phim/$actualSlug"
            }
            "vsmov" -> {
                val actualSlug = if (slug.contains(":")) slug.substringAfter(":") else slug
                "${source.baseUrl}/api/phim/$actualSlug"
            }
            "tecede" -> {
                // Tecede dùng endpoint movie-detail/:slug
                val actualSlug = if (slug.contains(":")) slug.substringAfter(":") else slug
                "${source.baseUrl}/movie-detail/$actualSlug"
            }
            "motchild" -> {
                // MotChill: slug có thể đã là URL đầy đủ
                if (slug.startsWith("http")) slug
                else "${source.baseUrl}$slug"
            }
            else -> {
                val actualSlug = if (slug.contains(":")) slug.substringAfter(":") else slug
                "${source.baseUrl}/api/film/$actualSlug"
            }
        }
    }

    /**
     * The "tecede" branch uses a fixed host instead of its own baseUrl, and "motchild" takes the
     * else layout.
     */
    fun getFilmGenreUrl(source: FilmSource, slug: String): String {
        return when (source.id) {
            "kkphim" -> "${source.baseUrl}/v1/api/the-loai/$slug"
            "vsmov" -> "${source.baseUrl}/api/the-loai/$slug"
            "tecede" -> "https://phimapi.com/v1/api/the-loai/$slug" // Tecede dùng API thể loại của KKPhim
            else -> "${source.baseUrl}/api/films/the-loai/$slug"
        }
    }

    fun getFilmCountryUrl(source: FilmSource, slug: String): String {
        return when (source.id) {
            "kkphim" -> "${source.baseUrl}/v1/api/quoc-gia/$slug"
            "vsmov" -> "${source.baseUrl}/api/quoc-gia/$slug"
            "tecede" -> "https://phimapi.com/v1/api/quoc-gia/$slug" // Tecede dùng API quốc gia của KKPhim
            else -> "${source.baseUrl}/api/films/quoc-gia/$slug"
        }
    }

    /**
     * Nhận diện luồng Film/Movie.
     */
    fun isFilmSource(source: String?, currentUrl: String): Boolean {
        // A null source becomes empty, which leaves only the URL tests able to match.
        val s = source?.uppercase() ?: ""
        val u = currentUrl.lowercase()
        // Source names are compared in upper case and URLs in lower case. The "eyJo" test runs on
        // the raw URL, so it is case-sensitive. "FILM" matches any source name that contains it.
        return s.contains("NGUONC") || 
               s.contains("KKPHIM") || 
               s.contains("VSMOV") || 
               s.contains("TECEDE") ||
               s.contains("PHIMMOI") || 
               s.contains("FILM") || 
               s.contains("MOTCHILD") ||
               u.contains("nguonc") || 
               u.contains("streamc") || 
               u.contains("amass") || 
               u.contains("phimmoi") || 
               u.contains("kkphim") || 
               u.contains("vsmov") || 
               u.contains("motchill") ||
               u.contains("moviehost") ||
               currentUrl.contains("eyJo") || 
               u.contains("phim1280.tv") ||
               u.contains("hihihoho") ||
               u.contains("opstream") ||
               u.contains("phimapi")
    }

    /**
     * Tự động điều phối Referer cho từng host (Amass, StreamC, KKPhim, MotChill).
     */
    fun getRefererForSource(matchUrl: String?, currentUrl: String): String {
        val u = currentUrl.lowercase()
        // Branches are tried top to bottom and the first match wins. A currentUrl containing
        // "phimapi" therefore always gets the kkphim referer, even when matchUrl mentions
        // motchill. No branch returns null.
        return when {
            // KKPhim
            u.contains("kkphim") || u.contains("phimapi") -> "https://kkphim.vip/"
            
            // VSMov
            u.contains("vsmov") -> "https://vsmov.com/"
            
            // MotChill
            matchUrl != null && matchUrl.contains("motchill") -> {
                if (matchUrl.contains("embed")) matchUrl
                else if (u.contains(".m3u8") || u.contains("phimapi") || u.contains("opstream")) "https://kkphim.vip/" else "https://motchillw.sh/"
            }
            
            // StreamC, Amass, Hihihoho, Nguonc
            u.contains("streamc.xyz") || u.contains("amass") || u.contains("nguonc") || u.contains("phimmoi.net") || u.contains("hihihoho") -> {
                // Lấy Referer từ host của link trình phát
                val defaultReferer = "https://phim.nguonc.com/"
                if (matchUrl != null && matchUrl.isNotEmpty() && (matchUrl.contains("eyJo") || matchUrl.contains("streamc.xyz"))) {
                    try {
                        val url = URI(matchUrl)
                        if (url.host != null) {
                            return "${url.scheme}://${url.host}/"
                        }
                    } catch (e: Exception) {}
                }
                defaultReferer
            }
            
            // Các nguồn khác: dùng chính matchUrl
            matchUrl != null && matchUrl.isNotEmpty() -> matchUrl
            
            else -> "https://phim.nguonc.com/"
        }
    }

    /**
     * Tự động gán Header Origin.
     */
    fun getOriginForSource(currentUrl: String): String? {
        val u = currentUrl.lowercase()
        return when {
            // Origins carry no trailing slash, unlike the referers above. Any URL that matches
            // none of these rules gets null.
            u.contains("kkphim") || u.contains("phimapi") || u.contains("opstream") -> "https://kkphim.vip"
            u.contains("vsmov") -> "https://vsmov.com"
            u.contains("motchill") -> "https://motchillw.sh"
            u.contains("nguonc") -> "https://phim.nguonc.com"
            u.contains("streamc.xyz") || u.contains("hihihoho") -> "https://embed13.streamc.xyz"
            else -> null
        }
    }
}
