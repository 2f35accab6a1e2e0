/*
 * Starts the background fetches for a refresh on their own IO coroutines in the caller's scope.
 * The cache API fetch always runs, and each source fetch runs only when its config is present.
 * Each fetch catches and logs its own exception, so one failing source does not cancel the others.
 */
package com.example.hongtv.viewmodel

import android.util.Log

import com.example.hongtv.network.SourceConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class RefreshJobLauncher(
    private val socoliveConfig: SourceConfig?,
    private val vuasancoConfig: SourceConfig?,
    private val viewModel: MainViewModel
) {
    // Launches each source fetch in parallel; returns the Vuasanco job, or null when that source is not configured.
    fun start(scope: kotlinx.coroutines.CoroutineScope): Job? {
        // This job is not returned, so callers cannot wait for the cache fetch through start's
        // result.
        scope.launch(Dispatchers.IO) { try { viewModel.fetchCacheApi() } catch (e: Exception) { Log.e("MainViewModel", "Error fetching cache API: ${e.message}") } }
        socoliveConfig?.let { config -> scope.launch(Dispatchers.IO) { try { viewModel.fetchApiSource(config) } catch (e: Exception) { Log.e("MainViewModel", "Error fetching SocoLive: ${e.message}") } } }
        return vuasancoConfig?.let { config -> scope.launch(Dispatchers.IO) { try { viewModel.fetchApiSource(config) } catch (e: Exception) { Log.e("MainViewModel", "Error fetching Vuasanco: ${e.message}") } } }
    }
}
