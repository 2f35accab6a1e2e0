/*
 * After a 300 ms pause, requests focus on the requester and swallows any exception.
 */
package com.example.hongtv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun detailClosedFocusRestore(mainFocusRequester: FocusRequester) {
    delay(300)
    try { mainFocusRequester.requestFocus() } catch (_: Exception) { }
}
