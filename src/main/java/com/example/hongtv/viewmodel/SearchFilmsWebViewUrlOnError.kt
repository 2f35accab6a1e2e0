/*
 * Sets the view model's web-view fetcher URL to the given value.
 */
package com.example.hongtv.viewmodel

internal class SearchFilmsWebViewUrlOnError(
    private val viewModel: MainViewModel,
    private val url: String
) {
    fun run() {
        viewModel._webViewFetcherUrl.value = url
    }
}
