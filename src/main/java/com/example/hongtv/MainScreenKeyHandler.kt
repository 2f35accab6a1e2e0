/*
 * Turns the BACK key into an ordered chain of dismissals over shared Compose state. It can be
 * passed wherever a key handler function is expected. Each check reads one state holder and, if
 * that layer is active, clears it and returns true to consume the event. The first active layer
 * wins, so the order of the checks sets which layer closes first. Only when every layer is closed
 * does a double-press exit run. It uses lastBackPressTime to hold the first press time.
 */
package com.example.hongtv

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.example.hongtv.model.Film
import com.example.hongtv.model.FilmDetail
import com.example.hongtv.model.Match
import com.example.hongtv.model.UpdateInfo
import com.example.hongtv.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Returning true consumes the event; returning false lets other key handlers receive it.
 */
class MainScreenKeyHandler(
    private val context: Context,
    private val viewModel: MainViewModel,
    private val coroutineScope: CoroutineScope,
    private val updateInfo: State<UpdateInfo?>,
    private val mainFocusRequester: FocusRequester,
    private val showDonateOverlay: MutableState<Boolean>,
    private val filmToRemoveFromHistory: MutableState<Film?>,
    private val extractedStreamUrl: MutableState<String?>,
    private val isExtracting: MutableState<Boolean>,
    private val selectedMatch: MutableState<Match?>,
    private val selectedFilm: MutableState<Film?>,
    private val filmDetail: MutableState<FilmDetail?>,
    private val activePlaySource: MutableState<MainViewModel.Category?>,
    private val showTabs: MutableState<Boolean>,
    private val lastBackPressTime: MutableLongState
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        val androidEvent = keyEvent.nativeKeyEvent
        
        // Only process DOWN actions
        if (androidEvent.action != android.view.KeyEvent.ACTION_DOWN) return false

        // Handle Back Key (BACK button)
        if (androidEvent.keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            // 1. Priority: Update Dialog
            if (updateInfo.value != null) {
                // A mandatory update cannot be dismissed, so BACK closes the activity. If context
                // is not an Activity, nothing happens, but the event is still consumed.
                if (updateInfo.value?.isMandatory == true) {
                    (context as? Activity)?.finish()
                } else {
                    viewModel.clearUpdateInfo()
                    // The 300 ms delay runs before focus moves back to the main content. Any
                    // exception from requestFocus is discarded so it cannot crash the handler.
                    coroutineScope.launch {
                        delay(300)
                        try { mainFocusRequester.requestFocus() } catch (e: Exception) {}
                    }
                }
                return true
            }

            if (showDonateOverlay.value) {
                showDonateOverlay.value = false
                return true
            }

            if (filmToRemoveFromHistory.value != null) {
                filmToRemoveFromHistory.value = null
                coroutineScope.launch {
                    delay(300)
                    try {
                        mainFocusRequester.requestFocus()
                    } catch (e: Exception) {}
                }
                return true
            }

            // 2. Priority: stream already extracted, leave the key unhandled
            if (extractedStreamUrl.value != null) {
                // Returning false leaves BACK for whichever handler owns the playing stream.
                return false
            }

            // 3. Priority: stream extraction in progress
            if (isExtracting.value) {
                // Both selections are cleared so no match or film stays chosen after the
                // extraction is cancelled.
                isExtracting.value = false
                selectedMatch.value = null
                selectedFilm.value = null
                return true
            }

            // 4. Priority: Details Overlay (Detail Layer)
            if (filmDetail.value != null) {
                filmDetail.value = null
                selectedFilm.value = null
                activePlaySource.value = null
                return true
            }

            // 5. Priority: Tab Row (Top Tabs)
            if (!showTabs.value) {
                showTabs.value = true
                // Resetting to 0 makes the next BACK start a fresh exit sequence instead of
                // finishing.
                lastBackPressTime.longValue = 0L
                return true
            }

            // 6. Priority: Exit Confirmation
            val currentTime = System.currentTimeMillis()
            // Example: a press at 10000 stores 10000 and shows the toast. A press at 11500 differs
            // by 1500 < 2000, so the activity finishes. A press at 12500 instead stores 12500 and
            // shows the toast again.
            if (currentTime - lastBackPressTime.longValue < 2000 && lastBackPressTime.longValue != 0L) {
                (context as? Activity)?.finish()
            } else {
                lastBackPressTime.longValue = currentTime
                android.widget.Toast.makeText(context, "Nhấn lần nữa để thoát", android.widget.Toast.LENGTH_SHORT).show()
            }
            return true
        }
        
        // Keys other than BACK are never consumed.
        return false
    }
}
