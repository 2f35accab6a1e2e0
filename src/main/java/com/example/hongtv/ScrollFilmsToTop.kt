/*
 * Jumps the list to its first item and discards any exception from the scroll.
 */
package com.example.hongtv

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollFilmsToTop(filmsLazyListState: LazyListState) {
    try {
        filmsLazyListState.scrollToItem(0)
    } catch (e: Exception) {
    }
}
