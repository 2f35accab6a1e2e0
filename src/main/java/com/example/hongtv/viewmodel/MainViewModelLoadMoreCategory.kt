/*
 * Loads the next page of a category or of the latest list, parses its films and merges them on the
 * main thread. The page counter for the key advances only when films arrive. An empty page marks
 * the key as ended. A 401, 403 or 503 response hands the URL to the web-view fetcher. The key is
 * always removed from loadingCategories at the end.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.network.FilmApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.loadMoreCategoryBody(source: FilmApi.FilmSource, isLatest: Boolean, label: String, nextPage: Int, key: String) {
    try {
        val url = when {
            // motchild uses path pages, so a base ending in "/danh-sach/" with nextPage 3 becomes
            // ".../danh-sach/3". An unknown label gives an empty base.
            source.id == "motchild" -> {
                val base = if (isLatest) source.baseUrl + "/danh-sach" else (categoryLabelToUrl[label] ?: "")
                base.trimEnd('/') + "/" + nextPage
            }
            isLatest -> "${FilmApi.getFilmLatestUrl(source)}?page=$nextPage"
            else -> {
                val base = categoryLabelToUrl[label] ?: ""
                // A base that already has a query, such as "?type=a", becomes "?type=a&page=2".
                if (base.contains("?")) "$base&page=$nextPage" else "$base?page=$nextPage"
            }
        }
        val reqBuilder = okhttp3.Request.Builder().url(url)
        if (source.id == "motchild") {
            reqBuilder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36")
            reqBuilder.header("RSC", "1")
            reqBuilder.header("Accept", "text/x-component")
        } else {
            reqBuilder.header("User-Agent", FilmApi.getUserAgent())
        }
        val req = reqBuilder.build()
        // execute blocks the calling thread, so this body must not run on the main thread; use
        // closes the response.
        client.newCall(req).execute().use { resp ->
            if (resp.isSuccessful) {
                val html = resp.body!!.string()
                val newFilms = filmRepository.parseFilmList(html, source.id)
                if (newFilms.isNotEmpty()) {
                    categoryPages[key] = nextPage
                    withContext(Dispatchers.Main) {
                        applyLoadedCategoryFilms(isLatest, newFilms, label)
                    }
                } else {
                    reachedEndCategories.add(key)
                }
            } else if (resp.code in listOf(403, 503, 401)) {
                withContext(Dispatchers.Main) {
                    showLoadMoreWebView(url)
                }
            }
        }
    } catch (e: Exception) {
        // Load failures are ignored; the key is still released below.
    } finally {
        loadingCategories.remove(key)
    }
}
