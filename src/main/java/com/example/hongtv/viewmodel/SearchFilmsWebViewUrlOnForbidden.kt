/*
 * Points the view model's web-view fetcher at the given URL.
 */
package com.example.hongtv.viewmodel

internal class SearchFilmsWebViewUrlOnForbidden(
    private val viewModel: MainViewModel,
    private val url: String
) {
    fun run() {
        viewModel._webViewFetcherUrl.value = url
    }
}
