/*
 * Starts one coroutine per channel that fetches under the shared semaphore and stores up to 50
 * entries with no live status under the channel name. It also updates progress after every
 * attempt.
 */
package com.example.hongtv.viewmodel

import android.util.Log
import com.example.hongtv.model.YoutubeVideo
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchChannelFetches(
    channels: List<Pair<String, String>>,
    model: MainViewModel,
    result: ConcurrentHashMap<String, List<YoutubeVideo>>,
    completed: Ref.IntRef
) {
    channels.forEach { (name, url) ->
        launch {
            // The outer finally releases the permit even if the progress update throws.
            model.youtubeSemaphore.acquire()
            try {
                try {
                    val entries = model.fetchChannelVideosFromUrl(url, false)
                    val oldVideos = entries.filter { it.liveStatus == null }
                    result[name] = oldVideos.take(50)
                } catch (e: Exception) {
                    Log.e("YouTube_NP", "Failed to fetch $name: ${e.message}")
                } finally {
                    // Counted on failure too, so progress reaches 1.0 once every channel has
                    // finished; for example, 3 of 4 gives 0.75.
                    completed.element++
                    model._videoLoadProgress.value = completed.element.toFloat() / channels.size
                }
            } finally {
                model.youtubeSemaphore.release()
            }
        }
    }
}
