/*
 * Tracks playback progress that the page reports through console logging. Each matching message
 * updates the shared position and duration state. It then calls the latest progress callback held
 * in a State.
 */
package com.example.hongtv

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State

class ProgressChromeClient(
    private val currentPos: MutableLongState,
    private val duration: MutableLongState,
    private val currentOnProgressUpdate: State<(Long, Long) -> Unit>
) : WebChromeClient() {
    // Reads "TIME_UPDATE:<position>:<duration>" messages logged by the page
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        val msg = consoleMessage?.message() ?: ""
        if (msg.startsWith("TIME_UPDATE:")) {
            try {
                // For example, "TIME_UPDATE:1200:5400" gives position 1200 and duration 5400.
                val parts = msg.split(":")
                if (parts.size >= 3) {
                    // A non-numeric field throws here, before any state is written, and the catch
                    // below drops the message.
                    val pos = parts[1].toLong()
                    val dur = parts[2].toLong()
                    currentPos.longValue = pos
                    duration.longValue = dur
                    currentOnProgressUpdate.value(pos, dur)
                }
            } catch (e: Exception) {}
        }
        // Returning true marks every console message as handled, including those that are not
        // progress updates.
        return true
    }
}
