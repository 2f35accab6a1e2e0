/*
 * Publishes a channel-to-videos map sorted by key (keys b, a become a, b) and clears the loading
 * flag.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.YoutubeVideo
import java.util.concurrent.ConcurrentHashMap

internal fun MainViewModel.publishYoutubeVideos(result: ConcurrentHashMap<String, List<YoutubeVideo>>) {
    _youtubeVideos.value = result.entries.sortedBy { it.key }.associate { it.key to it.value }.toMap(LinkedHashMap())
    _videoLoading.value = false
}
