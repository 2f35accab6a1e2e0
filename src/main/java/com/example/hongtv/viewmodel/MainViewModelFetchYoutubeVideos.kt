/*
 * Collects videos from every channel into a shared concurrent map and then shows the whole map on
 * the main thread.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.YoutubeVideo
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.fetchYoutubeVideosBody(channels: List<Pair<String, String>>) {
    val result = ConcurrentHashMap<String, List<YoutubeVideo>>()
    val completed = Ref.IntRef()
    // coroutineScope returns only after all of its child coroutines finish, so the map is complete
    // before it is shown.
    coroutineScope {
        launchChannelFetches(channels, this@fetchYoutubeVideosBody, result, completed)
    }
    withContext(Dispatchers.Main) { publishYoutubeVideos(result) }
}
