/*
 * The main screen: a tab row of MainViewModel.Category over the chosen tab's content, and above
 * them the layers that MainScreenKeyHandler closes with Back in its order (update dialog, donate
 * overlay, history removal, player, loading layer, film detail, tabs). The screen owns the state
 * of those layers and hands it to the key handler, the stream resolvers and the player.
 */
package com.example.hongtv.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hongtv.MainScreenKeyHandler
import com.example.hongtv.detailClosedFocusRestore
import com.example.hongtv.loadingFocusRestore
import com.example.hongtv.playerClosedFocusRestore
import com.example.hongtv.model.Film
import com.example.hongtv.model.FilmDetail
import com.example.hongtv.model.Match
import com.example.hongtv.model.YoutubeVideo
import com.example.hongtv.requestFocusAfterDelay
import com.example.hongtv.resolveStream
import com.example.hongtv.streamExtractionTask
import com.example.hongtv.ui.components.AppBackground
import com.example.hongtv.ui.components.VideoDashboardContent
import com.example.hongtv.viewmodel.MainViewModel
import com.example.hongtv.viewmodel.SaveLastWatchedTask
import kotlinx.coroutines.launch

/**
 * The screen state lives in plain remember holders. The key handler receives the holders
 * themselves, not their values, so it always reads the current values.
 */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val updateInfo = viewModel.updateInfo.collectAsState()
    // Attached to the content box. Focus returns there after the player, the detail overlay or the
    // update dialog closes.
    val mainFocusRequester = remember { FocusRequester() }
    // Attached only to the selected tab, so requesting it focuses that tab.
    val tabsFocusRequester = remember { FocusRequester() }
    val showDonateOverlay = remember { mutableStateOf(false) }
    val filmToRemoveFromHistory = remember { mutableStateOf<Film?>(null) }
    val extractedStreamUrl = remember { mutableStateOf<String?>(null) }
    val isExtracting = remember { mutableStateOf(false) }
    val selectedMatch = remember { mutableStateOf<Match?>(null) }
    val selectedFilm = remember { mutableStateOf<Film?>(null) }
    val filmDetail = remember { mutableStateOf<FilmDetail?>(null) }
    val activePlaySource = remember { mutableStateOf<MainViewModel.Category?>(null) }
    val showTabs = remember { mutableStateOf(true) }
    // Given only to the key handler. Nothing in this composable reads it.
    val lastBackPressTime = remember { mutableLongStateOf(0L) }
    // Rooms offered by the stream lookup for the current match. They are cleared on each new match
    // and when the player closes.
    val availableRooms = remember { mutableStateMapOf<String, String>() }
    val currentSource = remember { mutableStateOf("") }
    val isYouTube = remember { mutableStateOf(false) }
    // Start position handed to the player. It is zero for matches and videos and the saved
    // position for film episodes.
    val initialPosition = remember { mutableLongStateOf(0L) }
    var selectedTab by remember { mutableStateOf(MainViewModel.Category.LIVE) }
    // Created once with no remember keys. Holders not passed in, such as availableRooms,
    // currentSource, isYouTube, initialPosition and selectedTab, are out of its reach.
    val keyHandler = remember {
        MainScreenKeyHandler(
            context, viewModel, scope, updateInfo, mainFocusRequester, showDonateOverlay, filmToRemoveFromHistory,
            extractedStreamUrl, isExtracting, selectedMatch, selectedFilm, filmDetail, activePlaySource, showTabs, lastBackPressTime
        )
    }

    // Per-match state is reset before the coroutine starts, so the loading layer shows at once and
    // no rooms from an earlier match remain.
    fun playMatch(match: Match) {
        selectedMatch.value = match
        isExtracting.value = true
        availableRooms.clear()
        currentSource.value = match.source ?: ""
        isYouTube.value = false
        initialPosition.longValue = 0L
        scope.launch {
            // Sources containing XOILAC, in any case, go through streamExtractionTask. All others
            // go through resolveStream.
            if (match.source?.contains("XOILAC", true) == true) {
                streamExtractionTask(viewModel, match, availableRooms, extractedStreamUrl, isExtracting, selectedMatch)
                // Không có luồng trực tiếp: mở trang trận trong trình phát web
                if (extractedStreamUrl.value == null && selectedMatch.value == match) extractedStreamUrl.value = match.matchUrl
            } else {
                // The result is dropped if the user has backed out or picked another match
                // meanwhile. An empty URL becomes null and clears the selection, so no player
                // opens.
                resolveStream(match, viewModel) { url, sourceUsed, rooms ->
                    if (selectedMatch.value != match) return@resolveStream
                    currentSource.value = sourceUsed ?: ""
                    rooms?.let { availableRooms.putAll(it) }
                    extractedStreamUrl.value = url.ifEmpty { null }
                    if (url.isEmpty()) selectedMatch.value = null
                }
            }
            // The loading layer closes once the chosen branch returns, whether or not a stream was
            // found.
            isExtracting.value = false
        }
    }

    // No loading layer is shown here. A null detail clears the selected film, so nothing stays
    // half-open.
    fun openFilm(film: Film) {
        selectedFilm.value = film
        scope.launch {
            // The detail overlay opens as soon as this value turns non-null.
            filmDetail.value = viewModel.fetchFilmDetail(film)
            if (filmDetail.value == null) selectedFilm.value = null
        }
    }

    // The player opens only when extractedStreamUrl is set. That comes last, so the source, start
    // position and history entry are ready before it shows.
    fun playEpisode(detail: FilmDetail, episode: FilmDetail.Episode) {
        activePlaySource.value = MainViewModel.Category.FILMS
        currentSource.value = viewModel.filmSource.value.id
        isYouTube.value = false
        // The saved position is read before addToHistory, so recording the visit cannot affect the
        // start point.
        initialPosition.longValue = viewModel.savedPosition(detail.film)
        viewModel.addToHistory(detail.film)
        // The m3u8 link is preferred, and the embed page is used only when the m3u8 link is empty.
        // filmDetail stays set, so the overlay is back under the player when it closes.
        extractedStreamUrl.value = episode.m3u8.ifEmpty { episode.embed }
    }

    // Match selection and activePlaySource are left untouched. Only the player inputs change.
    fun playVideo(video: YoutubeVideo) {
        isYouTube.value = true
        currentSource.value = "YOUTUBE"
        initialPosition.longValue = 0L
        extractedStreamUrl.value = video.url
    }

    // Focus: tabs when they come back, the loading layer while extracting, the content after a layer closes
    LaunchedEffect(showTabs.value) { if (showTabs.value) requestFocusAfterDelay(tabsFocusRequester) }
    // Runs on each URL change. A non-null URL with a selected match saves it as last watched. A
    // null URL with no detail open and tabs hidden moves focus back to the content after 300 ms.
    LaunchedEffect(extractedStreamUrl.value) {
        val match = selectedMatch.value
        if (extractedStreamUrl.value != null && match != null) SaveLastWatchedTask(context, match).run()
        if (extractedStreamUrl.value == null && filmDetail.value == null && !showTabs.value) playerClosedFocusRestore(mainFocusRequester)
    }
    // Keyed on a Boolean, so it runs only when the detail overlay opens or closes. On the first
    // composition the tabs are shown, so it does nothing.
    LaunchedEffect(filmDetail.value == null) { if (filmDetail.value == null && !showTabs.value) detailClosedFocusRestore(mainFocusRequester) }

    AppBackground(customImageUrl = filmDetail.value?.film?.posterUrl) {
        // Key events not consumed by a focused child bubble up to here, such as Back or the menu
        // key on cards without a remove callback.
        Box(modifier = Modifier.fillMaxSize().onKeyEvent(keyHandler)) {
            Column(modifier = Modifier.fillMaxSize()) {
                if (showTabs.value) {
                    Row(modifier = Modifier.padding(horizontal = 32.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("HongTV", color = Color.Yellow, fontWeight = FontWeight.Black, fontSize = 24.sp)
                        TabRow(
                            selectedTabIndex = selectedTab.ordinal,
                            modifier = Modifier.weight(1f).padding(horizontal = 24.dp),
                            containerColor = Color.Transparent,
                            contentColor = Color.White
                        ) {
                            // selectedTabIndex uses the ordinal, so the tab order must match the
                            // enum's declaration order.
                            MainViewModel.Category.entries.forEach { category ->
                                Tab(
                                    selected = category == selectedTab,
                                    onClick = {
                                        selectedTab = category
                                        if (category == MainViewModel.Category.YOUTUBE_LIVE && viewModel.youtubeLiveVideos.value.isEmpty()) viewModel.fetchYoutubeLive()
                                    },
                                    modifier = if (category == selectedTab) Modifier.focusRequester(tabsFocusRequester) else Modifier,
                                    text = { Text(category.title) }
                                )
                            }
                        }
                        Button(onClick = { showDonateOverlay.value = true }) { Text("Ủng hộ") }
                    }
                }
                // Once anything inside gains focus the tabs are hidden. The focus requesters above
                // then bring focus back to the content or the tabs.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(mainFocusRequester)
                        .onFocusChanged { if (it.hasFocus) showTabs.value = false }
                        .focusGroup()
                ) {
                    when (selectedTab) {
                        MainViewModel.Category.LIVE -> LiveMatchesContent(viewModel, ::playMatch)
                        MainViewModel.Category.FILMS -> FilmsContent(viewModel, ::openFilm) { filmToRemoveFromHistory.value = it }
                        // Both video tabs share this branch. The list state and requesters
                        // remembered here persist when switching between them, while focusedVideo
                        // resets because it is keyed on live.
                        MainViewModel.Category.VIDEOS, MainViewModel.Category.YOUTUBE_LIVE -> {
                            val live = selectedTab == MainViewModel.Category.YOUTUBE_LIVE
                            val videos by (if (live) viewModel.youtubeLiveVideos else viewModel.youtubeVideos).collectAsState()
                            val focusedVideo = remember(live) { mutableStateOf<YoutubeVideo?>(null) }
                            VideoDashboardContent(
                                videos = videos,
                                isLoading = viewModel.videoLoading.collectAsState().value,
                                loadProgress = viewModel.videoLoadProgress.collectAsState().value,
                                lazyListState = rememberLazyListState(),
                                focusRequester = remember { FocusRequester() },
                                restoreFocusRequester = remember { FocusRequester() },
                                focusedVideo = focusedVideo.value,
                                onVideoFocus = { focusedVideo.value = it },
                                onVideoClick = ::playVideo,
                                canRequestFocus = !showTabs.value && extractedStreamUrl.value == null
                            )
                        }
                    }
                }
            }

            // Drawn after the tab content, so the overlay covers it. Choosing an episode opens the
            // player above it.
            filmDetail.value?.let { detail -> FilmDetailOverlay(detail) { playEpisode(detail, it) } }

            // The requester and effect live inside the if, so each time the layer reappears it
            // gets a new requester and asks for focus again.
            if (isExtracting.value) {
                val loadingFocusRequester = remember { FocusRequester() }
                LaunchedEffect(Unit) { loadingFocusRestore(loadingFocusRequester) }
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f))
                        .focusRequester(loadingFocusRequester).focusable(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color.Yellow)
                        Text("Đang lấy luồng ${selectedMatch.value?.title ?: ""}...", color = Color.White, modifier = Modifier.padding(top = 16.dp))
                    }
                }
            }

            // Composed after the overlay and the loading layer, so the player covers both. onBack
            // clears only match state, and filmDetail is kept, so the film overlay is back under
            // the player.
            extractedStreamUrl.value?.let { url ->
                PlayerScreen(
                    url = url,
                    viewModel = viewModel,
                    currentSource = currentSource,
                    matchUrl = selectedMatch.value?.matchUrl,
                    isYouTube = isYouTube.value,
                    availableRooms = availableRooms,
                    initialPosition = initialPosition.longValue,
                    onStreamFound = { extractedStreamUrl.value = it },
                    onProgress = { pos, _ ->
                        val film = selectedFilm.value
                        if (film != null && activePlaySource.value == MainViewModel.Category.FILMS) viewModel.savePosition(film, pos)
                    },
                    onBack = {
                        extractedStreamUrl.value = null
                        selectedMatch.value = null
                        availableRooms.clear()
                        isYouTube.value = false
                    }
                )
            }

            // Always composed. It draws nothing until the view model has a URL to fetch.
            WebViewFetcher(viewModel)

            // The update dialog is drawn over the player. Later layers in this box are drawn over
            // it.
            updateInfo.value?.let { info ->
                Layer {
                    Text("Có bản cập nhật ${info.versionName}", color = Color.Yellow, fontWeight = FontWeight.Bold, fontSize = 22.sp)
                    Text(info.message, color = Color.White, modifier = Modifier.padding(vertical = 12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        LayerButton("Cập nhật") {
                            // Opens downloadUrl with ACTION_VIEW. Any failure, such as no app to
                            // handle the link, is swallowed and the dialog stays.
                            try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))) } catch (_: Exception) { }
                        }
                        // A mandatory update has no "later" button. Dismissing clears the info and
                        // then sends focus back to the content.
                        if (!info.isMandatory) Button(onClick = {
                            viewModel.clearUpdateInfo()
                            scope.launch { requestFocusAfterDelay(mainFocusRequester) }
                        }) { Text("Để sau") }
                    }
                }
            }

            // The donate layer closes only by setting the flag to false.
            if (showDonateOverlay.value) {
                Layer {
                    Text("Ủng hộ HongTV", color = Color.Yellow, fontWeight = FontWeight.Bold, fontSize = 22.sp)
                    Text("Cảm ơn bạn đã ủng hộ để HongTV tiếp tục phát triển!", color = Color.White, modifier = Modifier.padding(vertical = 12.dp))
                    LayerButton("Đóng") { showDonateOverlay.value = false }
                }
            }

            // Drawn last, so the removal prompt sits above every other layer. Confirming removes
            // the film and closes it, and cancelling only closes it.
            filmToRemoveFromHistory.value?.let { film ->
                Layer {
                    Text("Xoá \"${film.name}\" khỏi lịch sử xem?", color = Color.White, fontSize = 20.sp, modifier = Modifier.padding(bottom = 16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        LayerButton("Xoá") {
                            viewModel.removeFromHistory(film)
                            filmToRemoveFromHistory.value = null
                        }
                        Button(onClick = { filmToRemoveFromHistory.value = null }) { Text("Huỷ") }
                    }
                }
            }
        }
    }
}

/** A full-screen dimmed layer with a centred panel; Back reaches MainScreenKeyHandler. */
@Composable
private fun Layer(content: @Composable () -> Unit) {
    // The dim covers the whole screen, and the panel is a fixed 560 dp wide.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.75f)), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.width(560.dp).background(Color(0xFF1E1E1E), RoundedCornerShape(16.dp)).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) { content() }
    }
}

/** The layer's first button, which takes the focus when the layer opens. */
@Composable
private fun LayerButton(text: String, onClick: () -> Unit) {
    // Each LayerButton has its own requester. The effect runs once per entry into composition, so
    // reopening the layer focuses the button again.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestFocusAfterDelay(focusRequester) }
    Button(onClick = onClick, modifier = Modifier.focusRequester(focusRequester)) { Text(text) }
}
