/*
 * Runs a WebView that plays a video page. When a segment request reveals an HLS stream, it passes
 * the stream's playlist URL to the app. It returns an empty response for requests that match ad
 * keywords. After each page load it injects a script that seeks to a saved position, reports
 * progress and hides player clutter. shouldInterceptRequest runs off the UI thread, so the stream
 * handoff is posted back to the view. The script puts toggleVideo, seekVideo and resetHideTimer on
 * window so later JavaScript can call them, and it reports time only through console messages.
 */
package com.example.hongtv

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * url is the page being shown: it is matched against requests and used for the embed check.
 * initialPosition is in milliseconds. onStreamFound receives the derived index.m3u8 URL.
 * isInteracting is read only when a page finishes loading.
 */
class StreamWebViewClient(
    private val url: String,
    private val adKeywords: List<String>,
    private val onStreamFound: (String) -> Unit,
    private val initialPosition: Long,
    private val isInteracting: MutableState<Boolean>
) : WebViewClient() {

    /**
     * Any certificate error cancels the load, so pages or resources with bad certificates never
     * show.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // A null request gives an empty string, which matches none of the prefixes and so is
        // allowed.
        val reqUrl = request?.url?.toString() ?: ""
        // Chặn các chuyển hướng đến các ứng dụng khác (Play Store, Intent app)
        return reqUrl.startsWith("intent://") || 
               reqUrl.contains("play.google.com") || 
               reqUrl.startsWith("market://")
    }

    /**
     * Requests are checked in order: stream segment detection first, then pass-through of the
     * page's own URL, then ad blocking, then normal loading.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // The lowercase copy is used only for detecting segments. Path slicing uses the original
        // casing so the built URL stays valid.
        val reqUrl = request?.url?.toString() ?: ""
        val lowerUrl = reqUrl.lowercase()
        
        // A request counts as a stream segment only if it contains ".ts" and also "opstream",
        // "/hls/" or ".m3u8".
        if ((lowerUrl.contains("opstream") || 
             lowerUrl.contains("/hls/") || 
             lowerUrl.contains(".m3u8")) && 
            lowerUrl.contains(".ts")) {
            
            // If either the page URL or the segment URL names one of these hosts, no playlist is
            // extracted. The request then falls through to the pass-through and ad checks, and the
            // player in the page keeps playing it.
            val isEmbedNeeded = url.contains("nguonc") || url.contains("hihihoho") || url.contains("streamc") || url.contains("amass") ||
                                reqUrl.contains("hihihoho") || reqUrl.contains("streamc")
                                
            // The playlist name is always assumed to be index.m3u8.
            if (!isEmbedNeeded) {
                val masterUrl = if (reqUrl.contains("/hls/")) {
                    // The playlist is placed one level above the folder that holds /hls/. For
                    // example, "…/a/b/hls/seg1.ts" becomes "…/a/index.m3u8".
                    val baseUrl = reqUrl.substringBefore("/hls/").substringBeforeLast("/")
                    "$baseUrl/index.m3u8"
                } else {
                    // Without /hls/, the playlist is placed next to the segment. For example,
                    // "…/x/y/seg5.ts" becomes "…/x/y/index.m3u8".
                    val folderUrl = reqUrl.substringBeforeLast("/")
                    "$folderUrl/index.m3u8"
                }
                // stopLoading has to run on the UI thread, so the callback is posted to the view
                // instead of being called from this worker thread. If view is null, nothing is
                // posted and the callback never fires.
                view?.post {
                    view.stopLoading()
                    onStreamFound(masterUrl)
                }
                // The empty body keeps the page's own player from fetching the segment. Segments
                // that arrive before the posted stop takes effect produce the callback again, so
                // onStreamFound can fire more than once.
                return WebResourceResponse("text/plain", "UTF-8", null)
            }
        }

        // Requests that contain the page URL are loaded normally, even if they would match an ad
        // keyword.
        if (reqUrl.lowercase().contains(url.lowercase())) return null
        // Keywords are compared against the lowercased URL, so a keyword with uppercase letters
        // never matches.
        if (adKeywords.any { reqUrl.lowercase().contains(it) }) {
            return WebResourceResponse("text/plain", "UTF-8", null)
        }
        // Returning null from the base class lets the WebView perform the request itself.
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageFinished(view: WebView?, pageUrl: String?) {
        // Integer division drops the fraction. For example, 125400 ms becomes a seek to 125 s. Any
        // position under 6000 ms gives 5 or less, which turns seeking off and starts reporting at
        // once.
        val seekTime = initialPosition / 1000
        // Every 2000 ms the script searches for a video through nested iframes; cross-origin
        // frames throw and are skipped. For the first finite-duration video, it sets currentTime,
        // and sets it again on a later pass when the player ignored or reset it. Seeking counts as
        // done when playback lands within 15 s of the target, or when the video is past 10 s
        // before an attempt. Until then nothing is reported. After
        // that, each change of whole second logs TIME_UPDATE:<ms>:<duration ms>, for example
        // TIME_UPDATE:125000:2700000. Controls hide 3 s after the last key or mouse press, and
        // seekVideo always jumps 20 s.
        val progressScript = """
                                (function() {
                                    let hasSeeked = false;
                                    let seekAttempted = false;
                                    let lastReportedTime = -1;
                                    let hideTimer;

                                    const setControlsVisibility = (show) => {
                                        const selectors = [
                                            '.vjs-control-bar', '.vjs-big-play-button', 
                                            '.art-control', '.plyr__controls', 
                                            '.fluid_controls_container', '.jw-controls',
                                            '.art-video-player .art-mask'
                                        ];
                                        selectors.forEach(s => {
                                            try {
                                                const els = document.querySelectorAll(s);
                                                els.forEach(el => {
                                                    el.style.transition = 'opacity 0.3s';
                                                    el.style.opacity = show ? '1' : '0';
                                                    el.style.visibility = show ? 'visible' : 'hidden';
                                                });
                                            } catch(e) {}
                                        });
                                    };

                                    const resetHideTimer = () => {
                                        setControlsVisibility(true);
                                        clearTimeout(hideTimer);
                                        hideTimer = setTimeout(() => setControlsVisibility(false), 3000);
                                    };

                                        window.resetHideTimer = resetHideTimer;

                                        const toggleVideo = (doc) => {
                                            let v = doc.querySelector('video');
                                            if (v) { if (v.paused) v.play(); else v.pause(); return true; }
                                            const iframes = doc.querySelectorAll('iframe');
                                            for (let i = 0; i < iframes.length; i++) {
                                                try { if (toggleVideo(iframes[i].contentDocument || iframes[i].contentWindow.document)) return true; } catch (e) {}
                                            }
                                            return false;
                                        };
                                        window.toggleVideo = toggleVideo;

                                        const seekVideo = (doc, delta) => {
                                            let v = doc.querySelector('video');
                                            if (v) { v.currentTime += (delta > 0 ? 20 : -20); return true; }
                                            const iframes = doc.querySelectorAll('iframe');
                                            for (let i = 0; i < iframes.length; i++) {
                                                try { if (seekVideo(iframes[i].contentDocument || iframes[i].contentWindow.document, delta)) return true; } catch (e) {}
                                            }
                                            return false;
                                        };
                                        window.seekVideo = seekVideo;

                                        document.addEventListener('keydown', resetHideTimer);
                                    document.addEventListener('mousedown', resetHideTimer);
                                    resetHideTimer();
                                    
                                    const findVideo = (doc) => {
                                        try {
                                            let v = doc.querySelector('video');
                                            if (v) return v;
                                            const iframes = doc.querySelectorAll('iframe');
                                            for (let i = 0; i < iframes.length; i++) {
                                                try {
                                                    const subV = findVideo(iframes[i].contentDocument || iframes[i].contentWindow.document);
                                                    if (subV) return subV;
                                                } catch (e) {}
                                            }
                                        } catch (e) {}
                                        return null;
                                    };

                                    const monitor = () => {
                                        const v = findVideo(document);
                                        if (v) {
                                            if (!hasSeeked && ${seekTime} > 5) {
                                                if (v.duration > 0 && v.duration !== Infinity) {
                                                    // Nếu video đã chạy được hơn 10s rồi thì coi như đã seek xong (hoặc user đã xem qua đoạn đó)
                                                    if (v.currentTime > 10 && !seekAttempted) {
                                                        hasSeeked = true;
                                                        return;
                                                    }
                                                    
                                                    if (!seekAttempted) {
                                                        v.currentTime = ${seekTime};
                                                        seekAttempted = true;
                                                    } else if (Math.abs(v.currentTime - ${seekTime}) < 15) {
                                                        hasSeeked = true;
                                                    } else {
                                                        // Trình phát bỏ qua hoặc đặt lại lần seek: seek lại ở lượt sau, hoặc coi như xong khi video đã chạy quá 10s
                                                        seekAttempted = false;
                                                    }
                                                }
                                                return;
                                            }

                                            if (hasSeeked || ${seekTime} <= 5) {
                                                const cur = Math.floor(v.currentTime);
                                                if (cur !== lastReportedTime && v.duration > 0 && v.duration !== Infinity) {
                                                    lastReportedTime = cur;
                                                    const dur = Math.floor(v.duration * 1000);
                                                    console.log('TIME_UPDATE:' + (cur * 1000) + ':' + dur);
                                                }
                                            }
                                        }
                                        
                                        const badSels = [".fancybox-close", ".modal-close", ".close-modal", "#onesignal-popover-container", ".ads-close"];
                                        badSels.forEach(s => { try { const el = document.querySelector(s); if (el && el.offsetHeight > 0) el.click(); } catch(e) {} });
                                        
                                        try {
                                            const style = document.createElement('style');
                                            style.textContent = `
                                                .ytp-caption-window-container, .ytp-pause-overlay, .ytp-endscreen-content, 
                                                .ytp-ce-element, .ytp-show-cards-title, .ytp-spinner, .ytp-cards-button,
                                                .ytp-cards-teaser, .ytp-paid-content-overlay, .ytp-suggestion-set,
                                                .ytp-suggestion-panel, .ytp-share-button, .ytp-watch-later-button,
                                                .ytp-copylink-button, .ytp-chrome-top { display: none !important; }
                                                video { 
                                                    object-fit: fill !important; 
                                                    width: 100% !important; 
                                                    height: 100% !important; 
                                                }
                                                .html5-video-container, .html5-video-player { 
                                                    width: 100% !important; 
                                                    height: 100% !important; 
                                                    background: transparent !important;
                                                }
                                            `;
                                            document.head.append(style);
                                            
                                            const ccBtn = document.querySelector('.ytp-subtitles-button[aria-pressed="true"]');
                                            if (ccBtn) ccBtn.click();
                                        } catch(e) {}

                                        const agreeTerms = ["đồng ý", "đã hiểu", "accept"];
                                        const btns = document.querySelectorAll('button, a, div[role="button"]');
                                        btns.forEach(b => {
                                            try {
                                                const txt = b.innerText ? b.innerText.toLowerCase().trim() : "";
                                                if (agreeTerms.includes(txt)) {
                                                    b.click();
                                                }
                                            } catch(e) {}
                                        });
                                    };
                                    setInterval(monitor, 2000);
                                })();
                            """.trimIndent()
        // The result callback is null, so the script returns nothing here. Progress leaves the
        // page only through console messages.
        view?.evaluateJavascript(progressScript, null)
        // Focus back to WebView if needed
        if (isInteracting.value) {
           // The flag is read when the page finishes loading, so later changes to isInteracting
           // have no effect until the next load.
           view?.requestFocus()
        }
    }
}
