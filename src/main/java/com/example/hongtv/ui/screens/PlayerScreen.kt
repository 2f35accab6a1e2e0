/*
 * The player over the whole screen. A direct stream (m3u8, flv, mpd) plays in media3 ExoPlayer
 * over media3's OkHttp data source, whose client carries SourceHeaderInterceptor with the Referer,
 * Origin and User-Agent that SportsApi gives for the current source; prefetchSourceHeaders runs
 * first and its final URL and MIME type make the MediaItem. Any other URL is a page and opens in
 * a WebView with StreamWebViewClient and ProgressChromeClient. OK shows the controls (server menu,
 * interaction with the page); WebViewKeyHandler takes Back.
 */
package com.example.hongtv.ui.screens

import android.annotation.SuppressLint
import android.view.SurfaceView
import android.webkit.WebView
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.hongtv.ProgressChromeClient
import com.example.hongtv.RoomQualityComparator
import com.example.hongtv.StreamWebViewClient
import com.example.hongtv.WebViewKeyHandler
import com.example.hongtv.network.SportsApi
import com.example.hongtv.requestFocusAfterDelay
import com.example.hongtv.ui.components.SourceHeaderInterceptor
import com.example.hongtv.ui.components.prefetchSourceHeaders
import com.example.hongtv.viewmodel.MainViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Yêu cầu chứa các từ khoá này bị chặn trong trình phát web
private val AD_KEYWORDS = listOf("doubleclick", "googlesyndication", "adservice", "popads", "/ads/")

fun isDirectStream(url: String): Boolean = url.lowercase().let { it.contains(".m3u8") || it.contains(".flv") || it.contains(".mpd") }

/**
 * currentSource is shared state that the native player's header interceptor also reads, and a
 * chosen server is handed back through onStreamFound, so playing another stream means the caller
 * passing a new url.
 */
@Composable
fun PlayerScreen(
    url: String,
    viewModel: MainViewModel,
    currentSource: MutableState<String>,
    matchUrl: String?,
    isYouTube: Boolean,
    availableRooms: Map<String, String>,
    initialPosition: Long,
    onStreamFound: (String) -> Unit,
    onProgress: (Long, Long) -> Unit,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val showServerMenu = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(false) }
    val isInteracting = remember { mutableStateOf(false) }
    // Remembered with isYouTube as its only key, so it is rebuilt only when that flag changes and
    // keeps the onBack it got when it was built; the MutableStates it gets are remembered too and
    // stay the same objects.
    val keyHandler = remember(isYouTube) {
        WebViewKeyHandler(isYouTube, onBack, scope, showServerMenu, showControls, isInteracting, focusRequester)
    }
    // Worked out again on every recomposition from the current source, the match page and the
    // stream URL, then passed to whichever player is shown.
    val referer = SportsApi.getRefererForSource(currentSource.value, matchUrl, url)
    // Runs again for each new url, so focus comes back to the Box after the player changes.
    LaunchedEffect(url) { requestFocusAfterDelay(focusRequester) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .onPreviewKeyEvent {
                // Both the D-pad centre key and Enter count as OK.
                val ok = it.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || it.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER
                // Takes only the key-down of OK, and only while the controls are hidden and the
                // page is not being used; every other event returns false and goes on to the
                // keyHandler and to the views inside the Box.
                if (ok && !showControls.value && !isInteracting.value && it.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN) {
                    showControls.value = true
                    true
                } else false
            }
            .onKeyEvent(keyHandler)
            .focusable()
    ) {
        // Keying on url drops the whole player subtree when the URL changes, so the old ExoPlayer
        // is released by its DisposableEffect and the old WebView goes away before a new player is
        // built for the new URL.
        key(url) {
            if (isDirectStream(url)) NativePlayer(url, viewModel, currentSource, referer, initialPosition)
            else WebPlayer(url, currentSource.value, referer, isInteracting, initialPosition, onStreamFound, onProgress)
        }

        if (showControls.value) {
            Row(modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Goes to the first button shown, which is the server button when there are rooms
                // and the Tương tác button otherwise.
                val first = remember { FocusRequester() }
                LaunchedEffect(Unit) { requestFocusAfterDelay(first) }
                // With no rooms and a direct stream, neither button is shown and the Row is empty.
                if (availableRooms.isNotEmpty()) Button(onClick = { showServerMenu.value = true }, modifier = Modifier.focusRequester(first)) { Text("Chọn server") }
                // Only web pages get this button: it hides the controls and sets isInteracting,
                // and WebPlayer then moves focus into the WebView so D-pad keys reach the page.
                if (!isDirectStream(url)) Button(
                    onClick = { showControls.value = false; isInteracting.value = true },
                    modifier = if (availableRooms.isEmpty()) Modifier.focusRequester(first) else Modifier
                ) { Text("Tương tác") }
            }
        }
        if (showServerMenu.value) {
            Column(modifier = Modifier.align(Alignment.CenterEnd).background(Color(0xEE1E1E1E)).padding(16.dp)) {
                Text("Chọn server", color = Color.Yellow)
                // Rooms are listed in the order RoomQualityComparator gives, and focus goes to the
                // first one; choosing a room closes both the menu and the controls and passes the
                // room's URL to onStreamFound.
                availableRooms.entries.sortedWith(RoomQualityComparator()).forEachIndexed { index, room ->
                    val itemFocus = remember { FocusRequester() }
                    if (index == 0) LaunchedEffect(Unit) { requestFocusAfterDelay(itemFocus) }
                    Button(
                        onClick = { showServerMenu.value = false; showControls.value = false; onStreamFound(room.value) },
                        modifier = Modifier.focusRequester(itemFocus).padding(top = 8.dp)
                    ) { Text(room.key) }
                }
            }
        }
    }
}

@OptIn(UnstableApi::class)
@Composable
private fun NativePlayer(url: String, viewModel: MainViewModel, currentSource: MutableState<String>, referer: String, initialPosition: Long) {
    val context = LocalContext.current
    // Origin rỗng (nguồn chưa có Origin) thì không gửi
    val origin = remember { SportsApi.getOriginForSource(currentSource.value, url, referer)?.ifEmpty { null } }
    // Built once for each url because of the key above: the header map is fixed at that point,
    // while currentSource goes to SourceHeaderInterceptor as live state.
    val player = remember {
        val headersMap = buildMap {
            put("User-Agent", SportsApi.getUserAgentForSource(currentSource.value, url))
            if (referer.isNotEmpty()) put("Referer", referer)
            origin?.let { put("Origin", it) }
        }
        // newBuilder gives a client based on the view model's client with one extra interceptor,
        // and the view model's own client is not changed.
        val client = viewModel.client.newBuilder().addInterceptor(SourceHeaderInterceptor(headersMap, currentSource)).build()
        ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(client))).build()
    }
    // Frees the decoder and network resources when this player leaves the composition, for example
    // when the url changes.
    DisposableEffect(player) { onDispose { player.release() } }
    LaunchedEffect(player) {
        // Out-parameters for prefetchSourceHeaders: finalUrl starts as url and mimeType as null,
        // and either may be replaced with what the prefetch finds.
        val finalUrl = Ref.ObjectRef<String>().apply { element = url }
        val mimeType = Ref.ObjectRef<String?>()
        // Each source flag is a substring test on the uppercased name, so a source named "xoilac
        // 2" sets the first flag.
        val src = currentSource.value.uppercase()
        withContext(Dispatchers.IO) {
            prefetchSourceHeaders(
                src.contains("XOILAC"), src.contains("SAOKE"), src.contains("VUASANCO"), src.contains("XOICHE"),
                src.contains("PHALANG"), src.contains("CHUOI"), finalUrl, null, referer, origin, viewModel.client, currentSource, mimeType
            )
        }
        // ExoPlayer chỉ được gọi trên luồng chính
        withContext(Dispatchers.Main) {
            // A MIME type is set only when the prefetch found one; otherwise ExoPlayer works out
            // the format from the URI.
            player.setMediaItem(MediaItem.Builder().setUri(finalUrl.element).apply { mimeType.element?.let { setMimeType(it) } }.build())
            // The seek is made before prepare, so playback starts at the saved position; zero or a
            // negative value starts at the default position.
            if (initialPosition > 0) player.seekTo(initialPosition)
            player.prepare()
            player.playWhenReady = true
        }
    }
    // The SurfaceView is made once and attached to the player as soon as it is created.
    AndroidView(factory = { SurfaceView(it).also { view -> player.setVideoSurfaceView(view) } }, modifier = Modifier.fillMaxSize())
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebPlayer(
    url: String,
    source: String,
    referer: String,
    isInteracting: MutableState<Boolean>,
    initialPosition: Long,
    onStreamFound: (String) -> Unit,
    onProgress: (Long, Long) -> Unit
) {
    // ProgressChromeClient writes the playback position and duration here.
    val currentPos = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    // The chrome client is built only once, in the factory, so it reads onProgress through this
    // state to always call the newest lambda.
    val progressCallback = rememberUpdatedState(onProgress)
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Runs whenever isInteracting changes; when it becomes true, focus moves into the WebView.
    LaunchedEffect(isInteracting.value) { if (isInteracting.value) webView.value?.requestFocus() }
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Lets page video start without a tap, which a TV remote cannot give.
                settings.mediaPlaybackRequiresUserGesture = false
                settings.userAgentString = SportsApi.getUserAgentForSource(source, url)
                // The URL, the ad keywords, onStreamFound and the start position are fixed when
                // the WebView is built; a new url builds a new WebView through the key above.
                webViewClient = StreamWebViewClient(url, AD_KEYWORDS, onStreamFound, initialPosition, isInteracting)
                webChromeClient = ProgressChromeClient(currentPos, duration, progressCallback)
                // Sends the Referer only when there is one; an empty map adds no extra headers.
                loadUrl(url, if (referer.isNotEmpty()) mapOf("Referer" to referer) else emptyMap())
                // Stored so the isInteracting effect above can give focus to this WebView.
                webView.value = this
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}
