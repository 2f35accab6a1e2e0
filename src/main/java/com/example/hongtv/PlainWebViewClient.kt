/*
 * A WebViewClient that keeps the default WebView behaviour.
 */
package com.example.hongtv

import android.webkit.WebViewClient

class PlainWebViewClient : WebViewClient()
