/*
 * Merges newly loaded films into either the latest-films state or one category's list, dropping
 * duplicates by slug so that earlier entries win.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Film

internal fun MainViewModel.applyLoadedCategoryFilms(isLatest: Boolean, newFilms: List<Film>, label: String) {
    if (isLatest) {
        val cur = _filmState.value
        // New films are appended only to a Success state; any other state is left unchanged and
        // the films are dropped.
        if (cur is MainViewModel.FilmUiState.Success) {
            _filmState.value = MainViewModel.FilmUiState.Success((cur.films + newFilms).distinctBy { it.slug })
        }
    } else {
        val existing = _categorizedFilms.value[label] ?: emptyList<Film>()
        val newMap = _categorizedFilms.value.toMutableMap()
        newMap[label] = (existing + newFilms).distinctBy { it.slug }
        _categorizedFilms.value = newMap
    }
}
