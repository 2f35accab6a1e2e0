// Stands in for the film APIs (Nguồn C, KKPhim, VSMov, Tecede, MotChill) and their embed player host:
// latest, genre, country and search lists (4 a page) and details from data/films/catalog.json, in each site's shape.
package com.example.hongtv.stubs

import org.json.JSONArray
import org.json.JSONObject

object FilmSites : Site {
    val hosts = listOf("phim.nguonc.com", "phimapi.com", "vsmov.com", "movie1-api-worker.moviehost532.example", "motchillw.sh", "embed.example")
    private const val CDN = "https://film-cdn.example"
    private const val PAGE_SIZE = 4
    private val sourceOf = mapOf("phim.nguonc.com" to "nguonc", "phimapi.com" to "kkphim", "vsmov.com" to "vsmov",
        "movie1-api-worker.moviehost532.example" to "tecede", "motchillw.sh" to "motchill")
    // A bot guard on country "trung-quoc" (and VSMov's search): a client without the browser's cf_clearance cookie is refused
    private val guardCode = mapOf("phim.nguonc.com" to 401, "vsmov.com" to 403, "motchillw.sh" to 503)

    private val catalog: List<JSONObject> by lazy {
        JSONObject(dataText("films", "catalog.json")!!).getJSONArray("films").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    }

    override fun answer(req: Req): Resp? {
        val p = req.path
        if (req.host == "embed.example") return html("<video src=\"$CDN$p/index.m3u8\" autoplay></video>")
        val src = sourceOf[req.host] ?: return null
        val guarded = "quoc-gia/trung-quoc" in p || (src == "vsmov" && "tim-kiem" in p)
        if (guarded && req.header("cookie")?.contains("cf_clearance") != true) guardCode[req.host]?.let { return html("<title>Just a moment...</title>", it) }
        Regex("/(?:api/film|phim|api/phim|movie-detail)/([\\w-]+)").matchEntire(p)?.let { m ->
            return detail(src, catalog.firstOrNull { it.getString("slug") == m.groupValues[1] } ?: return status(404))
        }
        // MotChill pages are path suffixes ("/danh-sach/2"), the others ?page=N
        val page = req.query["page"]?.toIntOrNull() ?: Regex("/(\\d+)$").find(p)?.groupValues?.get(1)?.toIntOrNull() ?: 1
        val base = if (src == "motchill") p.replace(Regex("/\\d+$"), "") else p
        val keyword = (req.query["keyword"] ?: req.query["q"])?.trim()?.lowercase()
        val category = Regex(".*/(the-loai|quoc-gia)/([\\w-]+)").matchEntire(base)?.groupValues
        val films = when {
            keyword != null -> catalog.filter { keyword in it.getString("name").lowercase() }
            category != null -> catalog.filter { f -> f.getJSONArray(if (category[1] == "the-loai") "genres" else "countries").toString().contains("\"${category[2]}\"") }
            base.endsWith("phim-moi-cap-nhat") || base.endsWith("/films/phim-moi") || (src == "motchill" && (base == "/" || base == "/danh-sach")) -> catalog
            else -> return null
        }.let { if (keyword != null) it else it.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE) }
        val latest = keyword == null && category == null
        fun items(prefix: String) = JSONArray(films.map { item(it, src, prefix) })
        return when {
            src == "nguonc" -> json(JSONObject().put("status", "success").put("items", items("$CDN/nguonc/")).toString())
            src == "tecede" -> json(JSONObject().put("data", items("$CDN/tecede/")).toString())
            src == "motchill" && keyword != null -> json(items("").toString())
            src == "motchill" -> Resp(200, "0:I[\"app/page\",\"default\"]\n1:{\"films\":${items("")},\"page\":$page}\n".toByteArray(), "text/x-component")
            latest -> json(JSONObject().put("status", true).put("items", items("")).put("pathImage", "$CDN/uploads/movies/").toString())
            else -> json(JSONObject().put("data", JSONObject().put("items", items("uploads/movies/")).put("APP_DOMAIN_CDN_IMAGE", CDN)).toString())
        }
    }

    /** One film of a list; image names start with prefix (relative where the answer names its CDN). */
    private fun item(f: JSONObject, src: String, prefix: String): JSONObject {
        val slug = f.getString("slug")
        val o = JSONObject().put("name", f.getString("name"))
        if (src == "motchill") return o.put("slug", "/phim/$slug").put("thumbnail", "$CDN/motchill/$slug.jpg").put("poster", "$CDN/motchill/$slug-poster.jpg")
        o.put("slug", slug).put("thumb_url", "$prefix$slug-thumb.jpg").put("poster_url", "$prefix$slug-poster.jpg")
        return if (src == "nguonc") o.put("description", f.getString("description")).put("quality", "HD") else o.put("episode_current", "${f.getInt("episodes")} tập")
    }

    private fun detail(src: String, f: JSONObject): Resp {
        val slug = f.getString("slug")
        val eps = (1..f.getInt("episodes")).map { n ->
            val m3u8 = "$CDN/$src/$slug/$n/index.m3u8"
            val embed = "https://embed.example/$src/$slug/$n"
            when (src) {
                "nguonc" -> JSONObject().put("name", "Tập $n").put("embed", embed).put("m3u8", "")
                "motchill" -> JSONObject().put("name", "Tập $n").put("m3u8", m3u8)
                else -> JSONObject().put("name", "Tập $n").put("slug", "tap-$n").put("link_embed", embed).put("link_m3u8", m3u8)
            }
        }
        val movie = item(f, src, "$CDN/$src/").put("description", f.getString("description"))
        return when (src) {
            "nguonc" -> json(JSONObject().put("status", "success").put("movie", movie
                .put("episodes", JSONArray().put(JSONObject().put("server_name", "Vietsub #1").put("items", JSONArray(eps))))).toString())
            "motchill" -> Resp(200, "0:I[\"app/phim\",\"default\"]\n1:{\"film\":${movie.put("episodes", JSONArray(eps))}}\n".toByteArray(), "text/x-component")
            else -> json(JSONObject().put("status", true).put("movie", movie.put("content", movie.remove("description")))
                .put("episodes", JSONArray().put(JSONObject().put("server_name", "Vietsub #1").put("server_data", JSONArray(eps)))).toString())
        }
    }
}
