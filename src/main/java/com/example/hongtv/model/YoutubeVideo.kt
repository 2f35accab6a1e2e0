/*
 * Immutable value holding a video's id, title, links, optional time and live status.
 */
package com.example.hongtv.model

data class YoutubeVideo(
    val id: String,
    val title: String,
    val url: String,
    val thumbnail: String,
    val time: String?,
    val liveStatus: String? = null
)
