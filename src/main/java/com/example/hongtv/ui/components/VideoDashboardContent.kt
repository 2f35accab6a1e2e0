/*
 * Shows videos grouped by category as a TV browse screen. While loading with no data yet, it shows
 * a centered spinner and an optional percentage. Once data exists, it shows a vertical list with a
 * header and a horizontal card row for each non-empty category. Focus depends on two requesters:
 * the first card of the first category always gets focusRequester, and the card whose id matches
 * focusedVideo gets restoreFocusRequester. A delayed effect asks one of them
 * for focus after data arrives, and each card reports focus through onVideoFocus so the caller can
 * keep focusedVideo and pass it back. Each category's row scroll state lives in a remembered map,
 * so horizontal positions survive recomposition.
 */
package com.example.hongtv.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.hongtv.model.YoutubeVideo

@Composable
fun VideoDashboardContent(
    videos: Map<String, List<YoutubeVideo>>,
    isLoading: Boolean,
    loadProgress: Float = 0f,
    lazyListState: LazyListState,
    focusRequester: FocusRequester,
    restoreFocusRequester: FocusRequester,
    focusedVideo: YoutubeVideo?,
    onVideoFocus: (YoutubeVideo) -> Unit,
    onVideoClick: (YoutubeVideo) -> Unit,
    canRequestFocus: Boolean = true
) {
    // The spinner appears only while loading with an empty map. As soon as any category is
    // present, the list is shown even if loading goes on, so partial results become visible.
    if (isLoading && videos.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = Color.Yellow)
                // loadProgress is read as a fraction, so 0.427 becomes 42.7 and then 42% after
                // toInt truncates it. At 0 the text is hidden and only the spinner shows.
                if (loadProgress > 0f) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "Đang tải... ${(loadProgress * 100).toInt()}%",
                        color = Color.Yellow,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
    } else {
        // The map holds one LazyListState per category name and is remembered, so each row gets
        // the same state object on every recomposition and keeps its horizontal scroll position.
        val rowStates = remember { mutableMapOf<String, LazyListState>() }

        // Tự động nhận focus ngay khi dữ liệu hiện ra
        LaunchedEffect(videos, canRequestFocus) {
            if (videos.isNotEmpty() && canRequestFocus) {
                // The delay of 300 ms lets the lazy list compose the target card and attach its
                // requester first. A requester with no attached node throws, and the catch below
                // handles that case.
                kotlinx.coroutines.delay(300)
                try {
                    // restoreFocusRequester is attached only to the card whose id matches
                    // focusedVideo. If that card is not composed, for example because its row is
                    // scrolled out of the lazy window, the request fails and control falls to the
                    // catch.
                    if (focusedVideo != null) {
                        restoreFocusRequester.requestFocus()
                    } else {
                        focusRequester.requestFocus()
                    }
                } catch (e: Exception) {
                    // This second attempt targets the first card. If it also throws, the error is
                    // swallowed and no card gets focus from this effect.
                    try { focusRequester.requestFocus() } catch (e2: Exception) {}
                }
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState,
            contentPadding = PaddingValues(start = 48.dp, top = 24.dp, end = 48.dp, bottom = 32.dp)
        ) {
            // Rows follow the map's iteration order. A category with an empty list gets neither a
            // header nor a row.
            videos.forEach { (category, videoList) ->
                if (videoList.isNotEmpty()) {
                    // Keys include the category, and the map's keys are unique, so header and row
                    // keys never clash between categories. The different prefixes also keep a
                    // header key apart from a row key.
                    item(key = "video_header_$category") {
                        Text(
                            text = category.uppercase(),
                            modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
                            color = Color.Cyan, 
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.sp,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                    item(key = "video_row_$category") {
                        // getOrPut creates the state the first time a row is composed and returns
                        // the same one afterwards.
                        val rowState = rowStates.getOrPut(category) { androidx.compose.foundation.lazy.LazyListState() }
                        
                        LazyRow(
                            state = rowState,
                            horizontalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // Each key combines the category and the video id. The same video can
                            // appear in several categories with different keys, but within one row
                            // each id must appear only once, because lazy keys must be unique.
                            items(
                                count = videoList.size,
                                key = { index ->
                                    val video = videoList[index]
                                    "${category}_${video.id}"
                                }
                            ) { index ->
                                val video = videoList[index]
                                // The match is made by id rather than by object equality. A
                                // reloaded copy of the previously focused video therefore still
                                // receives restoreFocusRequester.
                                val isToRestore = focusedVideo?.id == video.id
                                
                                // On the first card of each row, focusProperties cancels left
                                // moves, so pressing left at the start of a row keeps focus there.
                                // focusRequester is attached to card 0 of the first map key,
                                // which the effect asks when no video is remembered, and falls
                                // back to when the remembered card is not composed.
                                Card(
                                    onClick = { onVideoClick(video) },
                                    modifier = Modifier
                                        .then(if (index == 0) Modifier.focusProperties { left = FocusRequester.Cancel } else Modifier)
                                        .width(200.dp)
                                        .height(150.dp)
                                        .padding(4.dp)
                                        .onFocusChanged { if (it.isFocused) onVideoFocus(video) }
                                        .then(if (isToRestore) Modifier.focusRequester(restoreFocusRequester) else Modifier)
                                        .then(if (index == 0 && category == videos.keys.firstOrNull()) Modifier.focusRequester(focusRequester) else Modifier),
                                    shape = CardDefaults.shape(shape = RoundedCornerShape(12.dp)),
                                    colors = CardDefaults.colors(containerColor = Color.DarkGray),
                                    scale = CardDefaults.scale(focusedScale = 1.1f),
                                    border = CardDefaults.border(
                                        focusedBorder = Border(
                                            border = BorderStroke(3.dp, Color.Yellow),
                                            shape = RoundedCornerShape(12.dp)
                                        )
                                    )
                                ) {
                                    // The Box layers the thumbnail, a top-right badge and a bottom
                                    // title strip inside the card.
                                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                                        // Crop scales the thumbnail to fill the whole card area,
                                        // cutting off overflow instead of leaving empty bands.
                                        AsyncImage(
                                            model = ImageRequest.Builder(LocalContext.current)
                                                .data(video.thumbnail)
                                                .crossfade(true)
                                                .build(),
                                            contentDescription = null,
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop
                                        )
                                        
                                        // A live status wins over duration. Time is shown only
                                        // when it is non-null and non-empty, so a live item never
                                        // shows its time.
                                        if (video.liveStatus == "is_live") {
                                            Box(modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).background(Color.Red, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                                                Text(text = "LIVE", color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
                                            }
                                        } else if (!video.time.isNullOrEmpty()) {
                                            Box(modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 2.dp)) {
                                                Text(text = video.time, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                                            }
                                        }

                                        // The title strip sits at the bottom over the image on a
                                        // 70% opaque black background. Titles are cut to two lines
                                        // with an ellipsis.
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .align(Alignment.BottomCenter)
                                                .background(Color.Black.copy(alpha = 0.7f))
                                                .padding(6.dp)
                                        ) {
                                            Text(
                                                text = video.title,
                                                color = Color.White,
                                                fontWeight = FontWeight.Bold,
                                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                                maxLines = 2,
                                                style = MaterialTheme.typography.labelMedium
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // This spacer has a fixed key and adds 50 dp after the last row, on top of the 32 dp
            // bottom content padding.
            item(key = "video_spacer_bottom") { Spacer(modifier = Modifier.height(50.dp)) }
        }
    }
}
