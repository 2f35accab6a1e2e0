/*
 * Handles Compose key events for a web player and acts only on a Back key-down. Back closes the
 * server menu first, then the controls, then interaction mode, and otherwise leaves through
 * onBack. The open-layer flags are shared with the screen through MutableState, and every other
 * event returns false so it passes on.
 */
package com.example.hongtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WebViewKeyHandler(
    private val isYouTube: Boolean,
    private val onBack: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val showServerMenu: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
    private val isInteracting: MutableState<Boolean>,
    private val focusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        // nativeKeyEvent exposes the Android event, whose action and key code separate key-down
        // from key-up.
        val event = it.nativeKeyEvent
        // Back closes the innermost open layer first, then leaves the player
        if (event.action == android.view.KeyEvent.ACTION_DOWN && event.keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            return when {
                showServerMenu.value -> {
                    showServerMenu.value = false
                    true
                }
                showControls.value -> {
                    showControls.value = false
                    true
                }
                isInteracting.value -> {
                    // For YouTube, Back during interaction leaves the player at once instead of
                    // only ending interaction.
                    if (isYouTube) {
                        onBack()
                    } else {
                        isInteracting.value = false
                        // Focus is requested 100 ms later on the launched coroutine, and any
                        // exception is ignored.
                        coroutineScope.launch {
                            delay(100)
                            try { focusRequester.requestFocus() } catch (e: Exception) {}
                        }
                    }
                    true
                }
                else -> {
                    onBack()
                    true
                }
            }
        }
        // Back key-up events and all other keys are left unconsumed.
        return false
    }
}
