/*
 * Fetches one channel's videos while holding a shared semaphore permit. It keeps the live and
 * upcoming items in reversed order and stores them under the channel name only when there is at
 * least one. Success or failure, the finally block counts the channel as done and publishes
 * completed divided by total as the load progress.
 */
package com.example.hongtv.viewmodel

import android.util.Log
import com.example.hongtv.model.YoutubeVideo
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withPermit

internal suspend fun fetchYoutubeChannelLive(
    model: MainViewModel, url: String,
    tempResult: ConcurrentHashMap<String, List<YoutubeVideo>>,
    name: String, completedRef: Ref.IntRef, channelInputs: List<Pair<String, String>>
) {
    model.youtubeSemaphore.withPermit {
        try {
            val videos = model.fetchChannelVideosFromUrl(url, true)
            val liveVideos = videos.filter { it.liveStatus == "is_live" || it.liveStatus == "is_upcoming" }.reversed()
            if (liveVideos.isNotEmpty()) tempResult[name] = liveVideos
        } catch (e: Exception) {
            Log.e("YouTube_NP", "Failed to fetch live $name: ${e.message}")
        } finally {
            completedRef.element++
            model._videoLoadProgress.value = completedRef.element.toFloat() / channelInputs.size
        }
    }
}
