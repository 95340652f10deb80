/*
 * Renders the update-check screen from the view model's state flow: the stage picks which progress
 * bar, text and action button appear. Release details and any error message show independently of
 * the stage. Each button calls back into the view model (download, install, cancelDownload,
 * checkForUpdates), whose next state recomposes the screen.
 */
package com.belvetec.ang.ui.checkupdate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.VersionInfoBlock

@Composable
fun CheckUpdateScreen(
    viewModel: CheckUpdateViewModel,
    onBackClick: () -> Unit
) {
    // Collection pauses while the lifecycle is below STARTED, and every new state triggers
    // recomposition.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The same busy flag drives the top bar indicator and hides the re-check button, so no new
    // check can be started during a check, download or verification.
    val isBusy = state.stage in listOf(UpdateStage.Checking, UpdateStage.Downloading, UpdateStage.Verifying)
    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.update_check_for_update),
                onBackClick = onBackClick,
                isBusy = isBusy
            )
        },
        contentWindowInsets = WindowInsets(0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .consumeWindowInsets(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(stringResource(R.string.skiki_update_intro))
            // Release info is shown in any stage whenever a release is known; a null version or
            // null notes render as empty text.
            state.release?.let { release ->
                Text(
                    stringResource(R.string.update_new_version_found, release.latestVersion.orEmpty()),
                    style = MaterialTheme.typography.titleLarge
                )
                Text(release.releaseNotes.orEmpty())
            }
            when (state.stage) {
                // Idle shares the indeterminate bar with Checking, but since Idle is not in the
                // busy list, the re-check button stays visible.
                UpdateStage.Checking, UpdateStage.Idle -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                UpdateStage.Latest -> Text(stringResource(R.string.update_already_latest_version))
                UpdateStage.Downloading -> {
                    val percent = state.progress
                    // Null progress gives an indeterminate bar; otherwise percent is scaled to a
                    // fraction, e.g. 42 becomes 0.42.
                    if (percent == null) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
                    }
                    // Without a percent, the label falls back to the generic downloading text.
                    Text(
                        percent?.let { stringResource(R.string.skiki_download_percent, it) }
                            ?: stringResource(R.string.skiki_downloading)
                    )
                    TextButton(onClick = viewModel::cancelDownload) { Text(stringResource(R.string.skiki_cancel_download)) }
                }

                UpdateStage.Verifying -> {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text(stringResource(R.string.skiki_verifying_apk))
                }

                UpdateStage.Ready -> {
                    Text(stringResource(R.string.skiki_apk_ready))
                    Button(onClick = viewModel::install) { Text(stringResource(R.string.skiki_install_now)) }
                }

                // Failed shares the Available branch so a download can be retried, but the button
                // only appears when a release is present.
                UpdateStage.Available, UpdateStage.Failed -> {
                    state.release?.let {
                        Button(onClick = viewModel::download) { Text(stringResource(R.string.skiki_download_apk)) }
                    }
                }
            }
            // messageRes holds a string resource id and is drawn in the error colour regardless of
            // stage.
            state.messageRes?.let {
                Text(stringResource(it), color = MaterialTheme.colorScheme.error)
            }
            if (!isBusy) {
                TextButton(onClick = viewModel::checkForUpdates) {
                    Text(stringResource(R.string.skiki_check_again))
                }
            }
            VersionInfoBlock("v0.1.16")
            // Because the Scaffold gets zero content insets and the column consumes its padding,
            // this spacer supplies the bottom navigation-bar space at the end of the scroll.
            NavigationBarsSpacer()
        }
    }
}
