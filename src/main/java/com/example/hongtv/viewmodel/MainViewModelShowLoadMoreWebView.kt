/*
 * Publishes a URL for the web-view fetcher by setting its state.
 */
package com.example.hongtv.viewmodel

internal fun MainViewModel.showLoadMoreWebView(url: String) {
    _webViewFetcherUrl.value = url
}
