/*
 * Walks a JSON array of servers, each an array of quality variants, and starts one IO coroutine
 * per http link to resolve it into the shared stream map. The async jobs are not awaited here.
 */
package com.example.hongtv.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONArray

internal fun CoroutineScope.scanXoilacServers(
    jsonArr: JSONArray, linkMap: Map<String, String>, streamMap: MutableMap<String, String>,
    model: MainViewModel, ua: String, target: Ref.ObjectRef<String>
) {
    for (i in 0 until jsonArr.length()) {
        val subArr = jsonArr.optJSONArray(i) ?: continue
        val baseName = linkMap[i.toString()] ?: "Server ${i + 1}"
        for (k in 0 until subArr.length()) {
            val streamUrl = subArr.optString(k).replace("\\/", "/")
            if (streamUrl.startsWith("http")) {
                val resLabel = when(k) { 0 -> "SD"; 1 -> "HD"; 2 -> "FHD"; else -> "Q$k" }
                // Server 2 with several variants yields "Server 2 (HD)" at index 1; with a single
                // variant it is just "Server 2".
                val finalName = if (subArr.length() > 1) "$baseName ($resLabel)" else baseName
                async(Dispatchers.IO) { resolveXoilacStream(streamUrl, streamMap, model, ua, target, finalName) }
            }
        }
    }
}
