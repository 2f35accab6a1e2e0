/*
 * Sends one blocking GET to a stream URL with a User-Agent and optional Referer and Origin, then
 * writes results back through the caller's Ref holders. After a successful response, the
 * post-redirect URL replaces finalUrl.element and detectedMimeType.element is set from
 * Content-Type. execute() blocks the calling thread, so this must run off Android's main thread. A
 * non-2xx response or any exception leaves both holders unchanged.
 */
package com.example.hongtv.ui.components

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.hongtv.model.TvChannel
import com.example.hongtv.network.SportsApi
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request

fun prefetchSourceHeaders(
    isXoilac: Boolean, isSaoke: Boolean, isVuasanco: Boolean, isXoiche: Boolean,
    isPhalang: Boolean, isChuoi: Boolean, finalUrl: Ref.ObjectRef<String>,
    currentTvChannel: TvChannel?, referer: String,
    origin: String?, baseClient: OkHttpClient, currentSource: MutableState<String>,
    detectedMimeType: Ref.ObjectRef<String?>
) {
    // Known sources are always pre-fetched; other URLs only when they are not direct media and point to a redirecting host
    if (isXoilac || isSaoke || isVuasanco || isXoiche || isPhalang || isChuoi ||
        (!finalUrl.element.lowercase().contains(".m3u8") && !finalUrl.element.lowercase().contains(".mpd") && !finalUrl.element.lowercase().contains(".flv") &&
            (finalUrl.element.contains("vmttv.dpdns.org") || finalUrl.element.contains("freem3u.xyz") || finalUrl.element.contains("s8tv.live") || finalUrl.element.contains("socolive") || finalUrl.element.contains("redirect")))) {
        try {
            // The channel's own user agent wins; a source-based one is looked up only when the
            // channel is null or has none.
            val ua = currentTvChannel?.userAgent ?: SportsApi.getUserAgentForSource(currentSource.value, finalUrl.element)
            
            if (isXoilac || isSaoke || isVuasanco || isXoiche || isPhalang || isChuoi) {
                // Only the log tag depends on these flags; if several are true, the first in this
                // order wins, with Xoilac as fallback.
                val tag = when {
                    isSaoke -> "HongTV_Saoke"
                    isVuasanco -> "HongTV_Vuasanco"
                    isXoiche -> "HongTV_Xoiche"
                    isPhalang -> "HongTV_Phalang"
                    isChuoi -> "HongTV_ChuoiChien"
                    else -> "HongTV_Xoilac"
                }
                Log.d(tag, "PRE-FETCH HEADERS -> URL: ${finalUrl.element}")
                Log.d(tag, "  - Referer: $referer")
                Log.d(tag, "  - Origin: $origin")
                Log.d(tag, "  - UA: $ua")
            }

            val originalRequest = Request.Builder()
                .url(finalUrl.element)
                .header("User-Agent", ua)
                .apply {
                    // An empty referer omits the header rather than sending it blank.
                    if (referer.isNotEmpty()) header("Referer", referer)
                    if (origin != null) header("Origin", origin)
                }
                .build()

            // use closes the response on every path.
            baseClient.newCall(originalRequest).execute().use { response ->
                if (response.isSuccessful) {
                    // response.request is the last request of any redirect chain, so this differs
                    // from the input only when OkHttp followed a redirect, e.g. a short link
                    // resolving to an .m3u8 address.
                    val finalUrlAfterRedirect = response.request.url.toString()
                    val contentType = response.header("Content-Type")?.lowercase()
                    
                    if (finalUrlAfterRedirect != finalUrl.element) {
                        Log.d("HongTV_Player", "Redirected to: $finalUrlAfterRedirect")
                        finalUrl.element = finalUrlAfterRedirect
                    }
                    
                    // Nhận diện MIME Type từ phản hồi thực tế
                    detectedMimeType.element = when {
                        // Both application/vnd.apple.mpegurl and audio/x-mpegurl match here; an
                        // unrecognised or missing type resets the holder to null.
                        contentType?.contains("mpegurl") == true || contentType?.contains("m3u8") == true -> "application/x-mpegURL"
                        contentType?.contains("dash+xml") == true -> "application/dash+xml"
                        contentType?.contains("video/x-flv") == true -> "video/x-flv"
                        else -> null
                    }
                }
            }
        } catch (e: Exception) {
            // Network errors and malformed URLs thrown by Request.Builder both end here.
            Log.e("HongTV_Player", "Pre-fetch failed: ${e.message}")
        }
    }
}
