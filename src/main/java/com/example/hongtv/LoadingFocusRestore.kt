/*
 * After a 100 ms pause, requests focus on the requester and swallows any exception.
 */
package com.example.hongtv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun loadingFocusRestore(loadingFocusRequester: FocusRequester) {
    delay(100)
    try { loadingFocusRequester.requestFocus() } catch (_: Exception) { }
}
