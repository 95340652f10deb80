package com.belvetec.ang.ui.main

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle

private const val TAB_HOME = 0

private val Sky = Color(0xFF65D3FF)

private val Ink = Color(0xFF071631)

private val Panel = Color(0xFF102954)

private val AdPanel = Color(0xFF201A2C)

private val AdViolet = Color(0xFFB582FA)

/**
 * Wires the view model state into the consent dialog, the promotion feed, the status bar and the theme.
 */
@Composable
fun SkikiScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit,
    onCabinet: () -> Unit,
    onPromotion: (String) -> Unit,
    onDecline: () -> Unit
) {
    val uiState = mainViewModel.uiState.collectAsStateWithLifecycle()
    val serverGroupState = mainViewModel.serverGroupState(uiState.value.selectedGroupId)
        .collectAsStateWithLifecycle()
    val loadingState = mainViewModel.isLoading.collectAsStateWithLifecycle()
    // These values survive configuration changes, so the tab, query and open dialog are restored.
    val selectedTab = rememberSaveable { mutableStateOf(TAB_HOME) }
    val serverQuery = rememberSaveable { mutableStateOf("") }
    val showConsentDialog = rememberSaveable { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val promotion = uiState.value.skikiPromotion
    // Runs the promotion feed only on the home tab, after consent, and while the screen is started.
    LaunchedEffect(lifecycleOwner, promotion, tabOf(selectedTab), uiState.value.skikiConsented) {
        // The feed needs at least two items, so with zero or one item nothing runs. Changing the
        // tab, the promotion, consent or the lifecycle owner cancels a running feed and checks
        // these conditions again.
        if (tabOf(selectedTab) == TAB_HOME && uiState.value.skikiConsented
            && promotion != null && promotion.enabled && promotion.items.size > 1
        ) {
            // This suspends until the screen is started. It cancels the feed when the screen drops
            // below STARTED and starts it again from the beginning on the next start.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                promotionFeed(promotion) { action -> onAction(action) }
            }
        }
    }
    if (showConsentDialog.value) {
        val dismiss = remember(showConsentDialog) { { showConsentDialog.value = false } }
        androidx.compose.material3.AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Skiki") },
            text = { Text("Show Skiki promotions?") },
            confirmButton = { consentConfirmContent(showConsentDialog, onAction) },
            dismissButton = { consentDismissContent(showConsentDialog) }
        )
    }
    val isBusy = isLoadingNow(loadingState) || uiState.value.skikiBusy
    // This is null when the selected guid is not among the current group's rows.
    val activeRow = serverGroupUiState(serverGroupState)
        .rows.firstOrNull { row -> row.guid == uiState.value.selectedGuid }

    val view = LocalView.current
    // This runs after every successful composition. If the view's context is not directly an
    // Activity, the bar appearance is left unchanged.
    SideEffect {
        (view.context as? Activity)?.let { activity ->
            WindowCompat.getInsetsController(activity.window, view).apply {
                // False keeps the status and navigation bar icons light, so they stay readable on
                // the dark Ink background.
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
    }

    val colorScheme = darkColorScheme(
        primary = Sky,
        onPrimary = Ink,
        secondaryContainer = Color(0xFF174A82),
        background = Ink,
        surface = Panel,
        onSurface = Color(0xFFEFF8FF),
        onSurfaceVariant = Color(0xFFA9C9EF),
        outline = Color(0xFF35659C),
    )

    MaterialTheme(colorScheme = colorScheme) {
        SkikiScreenContent(
            selectedTab = selectedTab,
            uiState = uiState,
            isBusy = isBusy,
            onNavigate = onNavigate,
            onCabinet = onCabinet,
            onAction = onAction,
            onPromotion = onPromotion,
            onDecline = onDecline,
            activeRow = activeRow,
            promotion = promotion,
            serverGroupState = serverGroupState,
            serverQuery = serverQuery,
            showConsentDialog = showConsentDialog
        )
    }
}

private fun tabOf(selectedTab: MutableState<Int>): Int = selectedTab.value
