/*
 * A WebChromeClient that keeps the default WebView behaviour.
 */
package com.example.hongtv

import android.webkit.WebChromeClient

open class PlainWebChromeClient : WebChromeClient()
