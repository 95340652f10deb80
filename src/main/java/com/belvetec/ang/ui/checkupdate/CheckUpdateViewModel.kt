/*
 * Runs an app self-update: it checks for a newer release, downloads its APK with progress,
 * verifies it and hands the file to the UI to install. Each action starts one coroutine kept in
 * operation, and new actions are ignored while that job is active, so check, download and verify
 * never overlap. The UI reads the current stage from state as immutable SkikiUpdateState copies.
 * Files ready to install go out as one-shot events on installs.
 */
package com.belvetec.ang.ui.checkupdate

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.util.LogUtil
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CheckUpdateViewModel(
    application: Application,
    private val repository: SkikiUpdateRepository
) : AndroidViewModel(application) {
    /**
     * Default constructor builds the Android-backed repository; the primary one lets another
     * repository be injected.
     */
    constructor(application: Application) : this(application, AndroidSkikiUpdateRepository(application))

    private val _state = MutableStateFlow(SkikiUpdateState())
    val state: StateFlow<SkikiUpdateState> = _state.asStateFlow()

    /**
     * Buffered so send does not suspend without a collector; receiveAsFlow gives each file to one
     * collector once, unlike state, which replays.
     */
    private val installEvents = Channel<File>(Channel.BUFFERED)
    val installs: Flow<File> = installEvents.receiveAsFlow()

    private var operation: Job? = null

    fun initialize() {
        // Checks only from Idle, so calling this again later does not repeat the check.
        if (_state.value.stage == UpdateStage.Idle) checkForUpdates()
    }

    fun checkForUpdates() {
        if (operation?.isActive == true) return
        // Replaces the whole state, dropping any earlier release, file or message.
        _state.value = SkikiUpdateState(stage = UpdateStage.Checking)
        operation = viewModelScope.launch {
            try {
                val result = repository.check()
                _state.value = SkikiUpdateState(
                    stage = if (result.hasUpdate) UpdateStage.Available else UpdateStage.Latest,
                    release = result.takeIf { it.hasUpdate }
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // If the job was cancelled as the error arrived, this throws instead of reporting
                // a failure.
                ensureActive()
                failed(error)
            }
        }
    }

    fun download() {
        if (operation?.isActive == true) return
        val release = _state.value.release ?: return
        _state.update {
            it.copy(stage = UpdateStage.Downloading, progress = null, file = null, messageRes = null)
        }
        operation = viewModelScope.launch {
            try {
                val apk = repository.download(release) { progress ->
                    _state.update { it.copy(progress = progress) }
                }
                // Progress is set to 100 whatever the last callback reported.
                _state.update { it.copy(stage = UpdateStage.Ready, progress = 100, file = apk) }
                installEvents.send(apk)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ensureActive()
                failed(error)
            }
        }
    }

    fun cancelDownload() {
        if (_state.value.stage == UpdateStage.Downloading) {
            operation?.cancel()
            // Goes back to Available without waiting for the job to end; the release is kept, so
            // the download can be retried.
            _state.update { it.copy(stage = UpdateStage.Available, progress = null, file = null) }
        }
    }

    fun install() {
        if (operation?.isActive == true) return
        val current = _state.value
        val apk = current.file ?: return
        val release = current.release ?: return
        _state.update { it.copy(stage = UpdateStage.Verifying, messageRes = null) }
        operation = viewModelScope.launch {
            try {
                // Verifies before every install; if it throws, failed() clears the file, so a new
                // download is needed.
                repository.verify(apk, release)
                _state.update { it.copy(stage = UpdateStage.Ready) }
                installEvents.send(apk)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ensureActive()
                failed(error)
            }
        }
    }

    fun installerUnavailable() {
        // Sets only the message; the stage stays as it was.
        _state.update { it.copy(messageRes = R.string.skiki_install_failed) }
    }

    fun permissionDenied() {
        _state.update { it.copy(messageRes = R.string.skiki_install_permission) }
    }

    private fun failed(error: Exception) {
        // Logs only the exception's class name, not its message.
        LogUtil.w(msg = "Skiki update failed (${error::class.java.simpleName})")
        _state.update {
            it.copy(stage = UpdateStage.Failed, file = null, messageRes = R.string.skiki_update_failed)
        }
    }
}
