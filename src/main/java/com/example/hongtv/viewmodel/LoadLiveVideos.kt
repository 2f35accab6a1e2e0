/*
 * Fetches video lists for many channels at once into a shared map, then publishes them sorted by
 * channel name and clears the loading flag on the main thread.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.YoutubeVideo
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.loadLiveVideos(channels: List<Pair<String, String>>) {
    val result = ConcurrentHashMap<String, List<YoutubeVideo>>()
    val completed = Ref.IntRef()

    // Returns only after every child coroutine started in this scope completes.
    coroutineScope {
        launchYoutubeChannels(channels, this@loadLiveVideos, result, completed)
    }

    // Publish the results sorted by channel name on the main thread
    withContext(Dispatchers.Main) {
        _youtubeLiveVideos.value = result.entries.sortedBy { it.key }.associate { it.key to it.value }.toMap(LinkedHashMap())
        _videoLoading.value = false
    }
}
