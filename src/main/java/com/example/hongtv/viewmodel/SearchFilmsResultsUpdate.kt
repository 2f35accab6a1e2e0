/*
 * Publishes the finished search results to the view model and then clears its searching flag.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Film

internal class SearchFilmsResultsUpdate(
    private val viewModel: MainViewModel,
    private val films: List<Film>
) {
    fun run() {
        viewModel._searchResults.value = films
        viewModel._isSearching.value = false
    }
}
