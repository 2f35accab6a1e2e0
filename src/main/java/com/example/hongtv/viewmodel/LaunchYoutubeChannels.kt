/*
 * Starts one child coroutine per name and URL pair, all sharing the result map and counter; the
 * function returns at once, and the semaphore inside each fetch limits how many run together.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.YoutubeVideo
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchYoutubeChannels(
    channelInputs: List<Pair<String, String>>, model: MainViewModel,
    tempResult: ConcurrentHashMap<String, List<YoutubeVideo>>, completedRef: Ref.IntRef
) {
    for ((name, url) in channelInputs) {
        launch { fetchYoutubeChannelLive(model, url, tempResult, name, completedRef, channelInputs) }
    }
}
