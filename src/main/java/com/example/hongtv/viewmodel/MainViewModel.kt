/*
 * Holds the app's state as StateFlows and starts every load: live matches from SocoLive,
 * Vuasanco and the match cache, the streams of a match, films of the chosen source with their
 * rows, search, detail and watch history, YouTube videos and live streams, and the update check.
 * The `_` flows are internal so the helper files in this package can write them; the screens read
 * the public ones. Network calls block, so they run on Dispatchers.IO.
 */
package com.example.hongtv.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hongtv.model.Film
import com.example.hongtv.model.FilmDetail
import com.example.hongtv.model.Match
import com.example.hongtv.model.UpdateInfo
import com.example.hongtv.model.YoutubeVideo
import com.example.hongtv.network.FilmApi
import com.example.hongtv.network.SourceConfig
import com.example.hongtv.network.SportsApi
import com.example.hongtv.repository.FilmRepository
import com.example.hongtv.repository.LiveRepository
import com.example.hongtv.repository.MatchRepository
import com.example.hongtv.repository.VideoRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Properties are set up in the order they are written, and the init block comes after all of them,
 * so every flow and map already exists when the first loads start.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    enum class Category(val title: String) {
        LIVE("Trực tiếp"), FILMS("Phim"), VIDEOS("Video"), YOUTUBE_LIVE("YouTube Live")
    }

    /**
     * A film-list screen state: loading, the list of latest films, or an error message to show.
     */
    sealed class FilmUiState {
        object Loading : FilmUiState()
        data class Success(val films: List<Film>) : FilmUiState()
        data class Error(val message: String) : FilmUiState()
    }

    /**
     * The one shared HTTP client: the player builds its own client from this one, and every
     * blocking call made here through httpGet uses it.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    internal val filmRepository = FilmRepository()
    private val matchRepository = MatchRepository()
    // Số kênh YouTube tải cùng lúc
    internal val youtubeSemaphore = Semaphore(4)

    /**
     * In this file it is written only by mergeMatches, which keeps it sorted.
     */
    internal val _matches = MutableStateFlow<List<Match>>(emptyList())
    val matches: StateFlow<List<Match>> = _matches

    /**
     * Starts at the first film source, so FilmApi.SOURCES must not be empty or construction
     * throws.
     */
    internal val _filmSource = MutableStateFlow(FilmApi.SOURCES.first())
    val filmSource: StateFlow<FilmApi.FilmSource> = _filmSource
    internal val _filmState = MutableStateFlow<FilmUiState>(FilmUiState.Loading)
    val filmState: StateFlow<FilmUiState> = _filmState
    internal val _categorizedFilms = MutableStateFlow<Map<String, List<Film>>>(emptyMap())
    val categorizedFilms: StateFlow<Map<String, List<Film>>> = _categorizedFilms
    /**
     * Not null while a page is waiting for the web-view fetcher; onWebViewFetcherResult accepts a
     * result only for this exact URL.
     */
    internal val _webViewFetcherUrl = MutableStateFlow<String?>(null)
    val webViewFetcherUrl: StateFlow<String?> = _webViewFetcherUrl
    internal val _searchResults = MutableStateFlow<List<Film>>(emptyList())
    val searchResults: StateFlow<List<Film>> = _searchResults
    internal val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching
    internal val _watchHistory = MutableStateFlow<List<Film>>(emptyList())
    val watchHistory: StateFlow<List<Film>> = _watchHistory

    internal val _youtubeVideos = MutableStateFlow<Map<String, List<YoutubeVideo>>>(emptyMap())
    val youtubeVideos: StateFlow<Map<String, List<YoutubeVideo>>> = _youtubeVideos
    internal val _youtubeLiveVideos = MutableStateFlow<Map<String, List<YoutubeVideo>>>(emptyMap())
    val youtubeLiveVideos: StateFlow<Map<String, List<YoutubeVideo>>> = _youtubeLiveVideos
    internal val _videoLoading = MutableStateFlow(false)
    val videoLoading: StateFlow<Boolean> = _videoLoading
    internal val _videoLoadProgress = MutableStateFlow(0f)
    val videoLoadProgress: StateFlow<Float> = _videoLoadProgress

    internal val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo

    // Nhãn hàng thể loại / quốc gia -> URL trang đầu của nguồn đang chọn
    internal val categoryLabelToUrl = ConcurrentHashMap<String, String>()
    /**
     * Maps a row key from categoryKey to the last page loaded for that row; a missing key means no
     * page yet.
     */
    internal val categoryPages = ConcurrentHashMap<String, Int>()
    /**
     * Row keys that have no further pages; loadMoreCategory does nothing for these.
     */
    internal val reachedEndCategories: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Row keys with a page load in progress; adding a key fails while that key is already loading.
     */
    internal val loadingCategories: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // URL tìm kiếm đang chờ trình tải WebView trả lời
    private var pendingSearchUrl: String? = null

    /**
     * Four loads begin as soon as the view model is created: matches, films, YouTube videos and
     * the update check.
     */
    init {
        refreshMatches()
        loadFilms()
        fetchYoutubeVideos()
        checkForUpdate()
    }

    // ---------------- Trận đấu trực tiếp ----------------

    fun refreshMatches() {
        // Either config is null when SportsApi.SOURCES has no source of that name.
        RefreshJobLauncher(
            SportsApi.SOURCES.firstOrNull { it.name == "SocoLive" },
            SportsApi.SOURCES.firstOrNull { it.name == "Vuasanco" },
            this
        ).start(viewModelScope)
    }

    /**
     * Makes blocking network calls, so it must run off the main thread; when any request fails it
     * returns early and nothing is merged.
     */
    internal fun fetchApiSource(config: SourceConfig) {
        // Empty values such as a blank Origin are later dropped by httpGet.
        val headers = mapOf("User-Agent" to config.userAgent, "Referer" to config.referer, "Origin" to config.origin)
        val found = when (config.name) {
            "SocoLive" -> {
                // Two lists are fetched: the rooms, then the matches, and each match lists the
                // rooms showing it in its anchors.
                val rooms = JSONObject(httpGet(config.apiUrl, headers) ?: return).optJSONArray("data") ?: JSONArray()
                val matches = JSONObject(httpGet(SportsApi.getSocoLiveMatchesUrl(), headers) ?: return).optJSONArray("data") ?: JSONArray()
                (0 until rooms.length()).mapNotNull { rooms.optJSONObject(it) }.flatMap { room ->
                    val roomNum = room.optString("roomNum")
                    // Trận của phòng: trận có roomNum trong danh sách anchors
                    val roomMatches = JSONArray((0 until matches.length()).mapNotNull { matches.optJSONObject(it) }.filter { m ->
                        val anchors = m.optJSONArray("anchors") ?: JSONArray()
                        (0 until anchors.length()).any { anchors.optJSONObject(it)?.optString("roomNum") == roomNum }
                    })
                    // A room with no match is skipped before its detail request is made, so it
                    // costs no extra call.
                    if (roomMatches.length() == 0) return@flatMap emptyList()
                    // The room detail is optional: a failed request passes null to the parser.
                    val detail = httpGet(SportsApi.getSocoDetailUrl(roomNum), headers)?.let { JSONObject(it) }
                    matchRepository.parseSocoLiveNew(roomNum, roomMatches, room, detail)
                }
            }
            else -> matchRepository.parseVuasanco(httpGet(config.apiUrl, headers) ?: return)
        }
        // Whatever this source found is merged with what the other loads already found.
        mergeMatches(found)
    }

    /**
     * Accepts either a bare JSON array of matches or an object whose "matches" field holds the
     * array.
     */
    internal fun fetchCacheApi() {
        val body = httpGet(SportsApi.MATCH_CACHE_API_URL, mapOf("User-Agent" to SportsApi.USER_AGENT_COMMON)) ?: return
        val arr = if (body.trim().startsWith("[")) JSONArray(body) else JSONObject(body).optJSONArray("matches") ?: JSONArray()
        mergeMatches((0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
            fun str(key: String) = o.optString(key).ifEmpty { null }
            Match(
                id = o.optString("id"), title = o.optString("title"),
                team1 = o.optString("team1"), team2 = o.optString("team2"),
                team1Logo = str("team1Logo"), team2Logo = str("team2Logo"),
                startTime = str("startTime"), leagueName = str("leagueName"), commentator = str("commentator"),
                source = str("source"), matchUrl = str("matchUrl"), thumbnailUrl = str("thumbnailUrl"), score = str("score"),
                isLive = o.optBoolean("isLive"),
                streams = o.optJSONObject("streams")?.let { s -> s.keys().asSequence().associateWith { s.getString(it) } }?.ifEmpty { null },
                startTimestamp = o.optLong("startTimestamp")
            )
        })
    }

    // Gộp theo id (bản mới thay bản cũ), trận LIVE trước rồi theo giờ bắt đầu
    @Synchronized
    internal fun mergeMatches(found: List<Match>) {
        // Each match in found replaces any match already held with the same id, and duplicate ids
        // within found keep the first one; @Synchronized stops two loads running at once from
        // dropping each other's matches.
        val ids = found.map { it.id }.toSet()
        // Live matches come first because true sorts above false in a descending sort, then by
        // ascending start time; for example, holding A (not live, 5) and merging A (live, 5) with
        // B (not live, 1) gives [A live, B].
        _matches.value = (_matches.value.filterNot { it.id in ids } + found.distinctBy { it.id })
            .sortedWith(compareByDescending<Match> { it.isLive }.thenBy { it.startTimestamp })
    }

    // ---------------- Luồng của trận đấu ----------------

    suspend fun fetchXoilacStreams(match: Match): Map<String, String>? = withContext(Dispatchers.IO) {
        // A match with no page URL has no streams to find.
        val pageUrl = match.matchUrl ?: return@withContext null
        val ua = SportsApi.getUserAgentForSource(match.source, pageUrl)
        // Passed by reference to scanXoilacServers, so the Referer used for each server can be
        // changed during the scan.
        val target = Ref.ObjectRef<String>().apply { element = SportsApi.XOILAC_REFERER }
        val html = httpGet(pageUrl, mapOf("User-Agent" to ua, "Referer" to target.element)) ?: return@withContext null
        // Trang trận có danh sách server (mảng các mức chất lượng) và tên server theo chỉ số
        val servers = Jsoup.parse(html).selectFirst("[data-servers]") ?: return@withContext null
        // A missing data-names attribute is read as an empty object, which gives an empty name
        // map.
        val names = JSONObject(servers.attr("data-names").ifEmpty { "{}" })
        val linkMap = names.keys().asSequence().associateWith { names.getString(it) }
        val streamMap = LinkedHashMap<String, String>()
        // coroutineScope returns only after every coroutine started by scanXoilacServers has
        // finished, so streamMap is complete when it is read.
        coroutineScope { scanXoilacServers(JSONArray(servers.attr("data-servers")), linkMap, streamMap, this@MainViewModel, ua, target) }
        streamMap.ifEmpty { null }
    }

    suspend fun fetchSocoLiveStreams(match: Match, callback: (Map<String, String>?) -> Unit) {
        val roomNum = match.matchUrl?.substringAfterLast("/room/", "")?.ifEmpty { null } ?: match.id.split("_").getOrNull(1) ?: ""
        val detail = withContext(Dispatchers.IO) {
            httpGet(SportsApi.getSocoDetailUrl(roomNum), mapOf("User-Agent" to SportsApi.USER_AGENT_MOZILLA, "Referer" to SportsApi.SOCOLIVE_REFERER))
        }
        // The stream URLs are in data.stream of the detail JSON; a failed request or a missing
        // field leaves this null.
        val stream = detail?.let { JSONObject(it).optJSONObject("data")?.optJSONObject("stream") }
        val streams = LinkedHashMap<String, String>()
        // The LinkedHashMap keeps this order (FHD, M3U8, HD_FLV, FLV), and only fields that are
        // present and not empty are kept.
        mapOf("hdM3u8" to "FHD", "m3u8" to "M3U8", "hdFlv" to "HD_FLV", "flv" to "FLV").forEach { (k, v) ->
            stream?.optString(k)?.takeIf { it.isNotEmpty() }?.let { streams[v] = it }
        }
        // Called after the IO block finishes, in the caller's context, with null when there are no
        // streams.
        callback(streams.ifEmpty { null })
    }

    suspend fun fetchGiovangStreams(match: Match, callback: (Map<String, String>?) -> Unit) {
        // The html is null when the match has no page URL or the request fails, and the callback
        // then gets null.
        val html = withContext(Dispatchers.IO) { match.matchUrl?.let { httpGet(it, sourceHeaders(match.source, it)) } }
        callback(html?.let { matchRepository.extractGiovangStreams(it) })
    }

    /**
     * This and the two wrappers below differ only in the API they pass to fetchListedStreams.
     */
    suspend fun fetchS8Streams(match: Match, callback: (Map<String, String>?) -> Unit) =
        callback(fetchListedStreams(match, SportsApi.S8_API_URL))

    suspend fun fetchPhalangStreams(match: Match, callback: (Map<String, String>?) -> Unit) =
        callback(fetchListedStreams(match, SportsApi.PHALANG_API_URL))

    suspend fun fetchXoicheStreams(match: Match, callback: (Map<String, String>?) -> Unit) =
        callback(fetchListedStreams(match, SportsApi.XOICHE_API_URL))

    /**
     * Reads the match list of a source's API and returns the streams of the entry whose id is the
     * match id without its "source_" prefix: an object of label to URL, or a list of {name, url}.
     */
    private suspend fun fetchListedStreams(match: Match, apiUrl: String): Map<String, String>? = withContext(Dispatchers.IO) {
        // The API's match list may sit under "data", "results" or "matches"; when none is present
        // the list is empty and nothing matches.
        val body = httpGet(apiUrl, sourceHeaders(match.source, apiUrl)) ?: return@withContext null
        val root = JSONObject(body)
        val list = root.optJSONArray("data") ?: root.optJSONArray("results") ?: root.optJSONArray("matches") ?: JSONArray()
        // substringAfter keeps everything after the first "_", so "s8_123" gives "123" and an id
        // without "_" is used whole.
        val rawId = match.id.substringAfter("_")
        val entry = (0 until list.length()).mapNotNull { list.optJSONObject(it) }.firstOrNull { it.optString("id") == rawId }
            ?: return@withContext null
        val streams = LinkedHashMap<String, String>()
        // The object form is read first and the list form after it, so an entry of the list form
        // overwrites an object entry with the same label.
        entry.optJSONObject("streams")?.let { s -> s.keys().forEach { streams[it] = s.getString(it) } }
        // A list entry with no name gets "Server 1", "Server 2" and so on, by its position.
        entry.optJSONArray("streams")?.let { s ->
            for (i in 0 until s.length()) s.optJSONObject(i)?.let { streams[it.optString("name", "Server ${i + 1}")] = it.optString("url") }
        }
        // Empty URLs are dropped, and null is returned when nothing is left.
        streams.filterValues { it.isNotEmpty() }.ifEmpty { null }
    }

    /**
     * A missing Origin becomes "" here, which httpGet then leaves out of the request.
     */
    private fun sourceHeaders(source: String?, url: String): Map<String, String> {
        val referer = SportsApi.getRefererForSource(source, null, url)
        return mapOf(
            "User-Agent" to SportsApi.getUserAgentForSource(source, url),
            "Referer" to referer,
            "Origin" to (SportsApi.getOriginForSource(source, url, referer) ?: "")
        )
    }

    /** GET with the given headers (an empty value is left out); the body, or null when not 2xx. */
    internal fun httpGet(url: String, headers: Map<String, String>): String? {
        // Headers with an empty value are skipped, so no header is sent with a blank value.
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> if (v.isNotEmpty()) header(k, v) } }.build()
        // A blocking call; use closes the response, and network errors are thrown to the caller.
        return client.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }

    // ---------------- Phim ----------------

    fun selectFilmSource(source: FilmApi.FilmSource) {
        // Choosing the source that is already selected does not reload anything.
        if (source == _filmSource.value) return
        _filmSource.value = source
        loadFilms()
    }

    /**
     * Resets every film flow and all row bookkeeping for the current source, rebuilds the row URLs
     * and history, then loads the latest films and the first page of every row.
     */
    fun loadFilms() {
        val source = _filmSource.value
        _filmState.value = FilmUiState.Loading
        _categorizedFilms.value = emptyMap()
        _searchResults.value = emptyList()
        _webViewFetcherUrl.value = null
        // Cleared before the new load starts, so no page number or end mark from the previous
        // source carries over.
        categoryPages.clear(); reachedEndCategories.clear(); loadingCategories.clear(); categoryLabelToUrl.clear()
        FILM_GENRES.forEach { (label, slug) -> categoryLabelToUrl[label] = FilmApi.getFilmGenreUrl(source, slug) }
        FILM_COUNTRIES.forEach { (label, slug) -> categoryLabelToUrl[label] = FilmApi.getFilmCountryUrl(source, slug) }
        loadWatchHistory()
        viewModelScope.launch(Dispatchers.IO) {
            _filmState.value = try {
                val body = filmRequest(source, FilmApi.getFilmLatestUrl(source))
                if (body == null) FilmUiState.Error("Không tải được danh sách phim")
                else FilmUiState.Success(filmRepository.parseFilmList(body, source.id))
            } catch (e: Exception) {
                FilmUiState.Error(e.message ?: "Lỗi mạng")
            }
            // The latest row is marked as being on page 1 whether or not the request worked, so
            // its next load asks for page 2.
            categoryPages[categoryKey(source, null)] = 1
            (FILM_GENRES + FILM_COUNTRIES).forEach { loadMoreCategory(it.first) }
        }
    }

    /**
     * The motchild source gets its own User-Agent plus RSC and Accept headers; every other source
     * gets the shared film User-Agent.
     */
    private fun filmRequest(source: FilmApi.FilmSource, url: String): String? = httpGet(url,
        if (source.id == "motchild") mapOf("User-Agent" to MOTCHILL_USER_AGENT, "RSC" to "1", "Accept" to "text/x-component")
        else mapOf("User-Agent" to FilmApi.getUserAgent()))

    /** Tải trang tiếp theo của một hàng; label null là hàng phim mới. */
    fun loadMoreCategory(label: String?) {
        val source = _filmSource.value
        val key = categoryKey(source, label)
        // Does nothing when the row is at its end, or when add returns false because the row is
        // already loading; the add on the concurrent set is atomic, so two calls cannot both start
        // the same page.
        if (key in reachedEndCategories || !loadingCategories.add(key)) return
        // A row with no page yet asks for page 1; the latest row, set to 1 by loadFilms, asks for
        // page 2.
        val nextPage = (categoryPages[key] ?: 0) + 1
        viewModelScope.launch(Dispatchers.IO) { loadMoreCategoryBody(source, label == null, label ?: "", nextPage, key) }
    }

    /**
     * Gives keys such as "<source id>|latest" for the latest row and "<source id>|Hàn Quốc" for a
     * country row.
     */
    private fun categoryKey(source: FilmApi.FilmSource, label: String?) = "${source.id}|${label ?: LATEST}"

    /**
     * The web-view fetcher's page text for url: search results when url is the pending search,
     * otherwise the films of the row whose first-page URL starts url (the latest row when none).
     */
    fun onWebViewFetcherResult(url: String, text: String) {
        // Kết quả của URL đã bị thay (đổi nguồn, yêu cầu khác) thì bỏ qua
        if (_webViewFetcherUrl.value != url) return
        // Cleared at once, so a second result for the same URL is ignored.
        _webViewFetcherUrl.value = null
        val source = _filmSource.value
        val films = filmRepository.parseFilmList(text, source.id)
        // The pending search URL is what marks this result as search results; any other URL is
        // treated as a row page.
        if (url == pendingSearchUrl) {
            pendingSearchUrl = null
            SearchFilmsResultsUpdate(this, films).run()
        } else if (films.isNotEmpty()) {
            // The row is the first label whose URL, without its trailing slash, starts url, in the
            // map's iteration order; no match means the latest row.
            val label = categoryLabelToUrl.entries.firstOrNull { url.startsWith(it.value.trimEnd('/')) }?.key
            // Takes the trailing number after "page=" or "/", so "...?page=3" gives 3 and
            // ".../hanh-dong/2" gives 2; a URL with no trailing number counts as page 1.
            val page = Regex("(?:page=|/)(\\d+)$").find(url)?.groupValues?.get(1)?.toIntOrNull() ?: 1
            categoryPages[categoryKey(source, label)] = page
            applyLoadedCategoryFilms(label == null, films, label ?: "")
        }
    }

    fun searchFilms(keyword: String) {
        // A blank keyword starts no search, and the keyword is trimmed before it goes into the
        // URL.
        if (keyword.isBlank()) return
        val source = _filmSource.value
        val url = FilmApi.getFilmSearchUrl(source, keyword.trim())
        _isSearching.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).header("User-Agent", FilmApi.getUserAgent()).build()
                client.newCall(request).execute().use { resp ->
                    val films = if (resp.isSuccessful) filmRepository.parseFilmList(resp.body!!.string(), source.id) else emptyList()
                    withContext(Dispatchers.Main) {
                        // A 403 hands the URL to the web-view fetcher, and pendingSearchUrl makes
                        // sure its result is taken as search results.
                        if (resp.code == 403) {
                            pendingSearchUrl = url
                            SearchFilmsWebViewUrlOnForbidden(this@MainViewModel, url).run()
                        } else {
                            SearchFilmsResultsUpdate(this@MainViewModel, films).run()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception, whether network or parsing, also falls back to the web-view
                // fetcher for the same URL.
                withContext(Dispatchers.Main) {
                    pendingSearchUrl = url
                    SearchFilmsWebViewUrlOnError(this@MainViewModel, url).run()
                }
            }
        }
    }

    /**
     * Uses the source selected at call time, and returns null on a failed request or any
     * exception.
     */
    suspend fun fetchFilmDetail(film: Film): FilmDetail? = withContext(Dispatchers.IO) {
        val source = _filmSource.value
        try {
            filmRequest(source, FilmApi.getFilmDetailUrl(source, film.slug))?.let { filmRepository.parseFilmDetail(it, source.id) }
        } catch (e: Exception) {
            Log.e("MainViewModel", "Lỗi tải chi tiết phim: ${e.message}"); null
        }
    }

    /**
     * History and saved positions are stored in this one preferences file.
     */
    private fun watchedPrefs() = getApplication<Application>().getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE)

    private fun loadWatchHistory() {
        // Each source keeps its own list under its own key; a missing key reads as an empty list.
        val arr = JSONArray(watchedPrefs().getString("history_list_${_filmSource.value.id}", null) ?: "[]")
        _watchHistory.value = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // The short keys are passed to the Film constructor in this order, and empty "d" and
            // "f" values become null.
            Film(it.optString("n"), it.optString("s"), it.optString("t"), it.optString("p"), it.optString("d").ifEmpty { null }, it.optString("f").ifEmpty { null })
        }
    }

    // Phim vừa xem lên đầu lịch sử
    fun addToHistory(film: Film) = saveHistory(listOf(film) + _watchHistory.value.filter { it.slug != film.slug })

    /**
     * Removes by slug, so every entry with that slug goes.
     */
    fun removeFromHistory(film: Film) = saveHistory(_watchHistory.value.filter { it.slug != film.slug })

    /**
     * Used for both adding and removing: it writes the list through RemoveFromHistoryTask, then
     * publishes it.
     */
    private fun saveHistory(films: List<Film>) {
        RemoveFromHistoryTask(films, getApplication(), _filmSource.value.id).run()
        _watchHistory.value = films
    }

    /**
     * Saved per source and slug, and 0 when nothing has been saved.
     */
    fun savedPosition(film: Film): Long = watchedPrefs().getLong("pos_${_filmSource.value.id}_${film.slug}", 0L)

    /**
     * apply writes in the background and does not report failure.
     */
    fun savePosition(film: Film, positionMs: Long) =
        watchedPrefs().edit().putLong("pos_${_filmSource.value.id}_${film.slug}", positionMs).apply()

    // ---------------- YouTube ----------------

    fun fetchYoutubeVideos() {
        // The loading flag and progress are reset before the load starts, so the screen shows
        // loading at once.
        _videoLoading.value = true
        _videoLoadProgress.value = 0f
        viewModelScope.launch(Dispatchers.IO) { fetchYoutubeVideosBody(VideoRepository.channels) }
    }

    fun fetchYoutubeLive() {
        _videoLoading.value = true
        _videoLoadProgress.value = 0f
        viewModelScope.launch(Dispatchers.IO) { loadLiveVideos(LiveRepository.channels) }
    }

    /**
     * Reads the videos of a channel page from the ytInitialData JSON that YouTube embeds in it:
     * every videoRenderer, with its duration and whether it is live or upcoming.
     */
    internal fun fetchChannelVideosFromUrl(url: String, isLive: Boolean): List<YoutubeVideo> {
        // The Vietnamese Accept-Language asks for the page in that language.
        val html = httpGet(url, mapOf("User-Agent" to YOUTUBE_USER_AGENT, "Accept-Language" to "vi-VN,vi;q=0.9")) ?: return emptyList()
        // With (?s) the dot also matches newlines, and the lazy match stops at the first
        // "});</script>", capturing only the ytInitialData object.
        val json = Regex("(?s)var ytInitialData = (\\{.*?\\});</script>").find(html)?.groupValues?.get(1) ?: return emptyList()
        val renderers = mutableListOf<JSONObject>()
        // Visits the whole JSON tree; a videoRenderer object is collected and not searched
        // further, so renderers nested inside it are not collected.
        fun walk(value: Any?) {
            when (value) {
                is JSONObject -> value.keys().forEach { k ->
                    val v = value.opt(k)
                    if (k == "videoRenderer" && v is JSONObject) renderers.add(v) else walk(v)
                }
                is JSONArray -> for (i in 0 until value.length()) walk(value.opt(i))
            }
        }
        walk(JSONObject(json))
        Log.d("YouTube_NP", "${if (isLive) "Live" else "Videos"} $url: ${renderers.size}")
        return renderers.mapNotNull { r ->
            val id = r.optString("videoId").ifEmpty { return@mapNotNull null }
            // Uses the first run's text, or simpleText when there are no runs, or "" when there is
            // no title.
            val title = r.optJSONObject("title")?.let { t -> t.optJSONArray("runs")?.optJSONObject(0)?.optString("text") ?: t.optString("simpleText") } ?: ""
            val thumbs = r.optJSONObject("thumbnail")?.optJSONArray("thumbnails")
            // Uses the style of the first time-status overlay found.
            val overlayStyle = r.optJSONArray("thumbnailOverlays")?.let { o ->
                (0 until o.length()).mapNotNull { o.optJSONObject(it)?.optJSONObject("thumbnailOverlayTimeStatusRenderer")?.optString("style") }.firstOrNull()
            }
            val liveStatus = when {
                // Upcoming is checked first, so a video carrying both marks counts as upcoming.
                r.has("upcomingEventData") || overlayStyle == "UPCOMING" -> "is_upcoming"
                // Also searches the renderer's whole JSON text for the live-now badge name.
                overlayStyle == "LIVE" || r.toString().contains("BADGE_STYLE_TYPE_LIVE_NOW") -> "is_live"
                else -> null
            }
            YoutubeVideo(
                id = id, title = title, url = "https://www.youtube.com/watch?v=$id",
                thumbnail = thumbs?.optJSONObject(thumbs.length() - 1)?.optString("url") ?: "https://i.ytimg.com/vi/$id/hqdefault.jpg",
                time = r.optJSONObject("lengthText")?.optString("simpleText"),
                liveStatus = liveStatus
            )
        }
    }

    // ---------------- Cập nhật ----------------

    fun checkForUpdate() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A failed request ends the check quietly, and a parse error is caught and logged
                // below.
                val o = JSONObject(httpGet(UPDATE_URL, mapOf("User-Agent" to SportsApi.USER_AGENT_COMMON)) ?: return@launch)
                val app = getApplication<Application>()
                @Suppress("DEPRECATION")
                val current = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
                // Information is published only when the server's versionCode is higher than the
                // installed one.
                if (o.optInt("versionCode") > current) {
                    _updateInfo.value = UpdateInfo(o.optInt("versionCode"), o.optString("versionName"), o.optBoolean("isMandatory"), o.optString("message"), o.optString("downloadUrl"))
                }
            } catch (e: Exception) { Log.e("MainViewModel", "Error checking update: ${e.message}") }
        }
    }

    /**
     * Hides the update prompt by clearing the published information.
     */
    fun clearUpdateInfo() {
        _updateInfo.value = null
    }

    companion object {
        const val UPDATE_URL = "https://update.hongtv.example/hongtv/update.json"
        private const val LATEST = "latest"
        private const val MOTCHILL_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36"
        private const val YOUTUBE_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Safari/537.36"
        // Hàng thể loại và quốc gia của tab Phim
        val FILM_GENRES = listOf("Hành Động" to "hanh-dong", "Tình Cảm" to "tinh-cam")
        /**
         * Each label becomes a key in categoryLabelToUrl and a row name, so a label found in both
         * lists keeps only the country URL.
         */
        val FILM_COUNTRIES = listOf("Hàn Quốc" to "han-quoc", "Trung Quốc" to "trung-quoc")
    }
}
