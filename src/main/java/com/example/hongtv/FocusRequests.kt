/*
 * Waits briefly, then asks the given requester for focus, ignoring any exception the request
 * throws.
 */
package com.example.hongtv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Yêu cầu focus vào mainFocusRequester sau độ trễ 300ms.
 */
suspend fun requestFocusAfterDelay(mainFocusRequester: FocusRequester) {
    delay(300)
    try {
        mainFocusRequester.requestFocus()
    } catch (_: Exception) {
        // Bỏ qua lỗi khi yêu cầu focus
    }
}
