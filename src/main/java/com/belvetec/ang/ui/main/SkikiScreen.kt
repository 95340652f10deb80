/*
 * Renders the Skiki main screen and its promotion banner from view model state. SkikiScreen
 * collects the view model flows only while the lifecycle is at least STARTED, keeps the selected
 * tab, profile text and dialog flag as saveable state, and may start a promotion feed whose
 * actions go back through onAction. It also sets light status and navigation bar icons, builds a
 * dark color scheme and passes the state holders, not their values, to SkikiScreenScaffold.
 * SkikiPromotionBanner picks which promotion to show from state.skikiPromotionId and sends
 * MainAction.NextSkikiPromotion to move on.
 */
package com.belvetec.ang.ui.main

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import coil3.compose.SubcomposeAsyncImage
import com.belvetec.ang.R
import com.belvetec.ang.handler.SkikiPromotion

/**
 * The first tab, and the only tab value on which the promotion feed runs.
 */
internal const val TAB_HOME = 0

/**
 * Card background of the promotion banner; AdViolet below colors its ad label and its more label.
 */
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
    // The flow is requested for the currently selected group on each recomposition, so a change of
    // selectedGroupId collects that group's rows.
    val serverGroupState = mainViewModel.serverGroupState(uiState.value.selectedGroupId)
        .collectAsStateWithLifecycle()
    val loadingState = mainViewModel.isLoading.collectAsStateWithLifecycle()
    // These values survive configuration changes, so the tab, profile text and open dialog are restored.
    val selectedTab = rememberSaveable { mutableStateOf(TAB_HOME) }
    // Starts empty and is handed to the scaffold, which reads and writes it.
    val profileText = rememberSaveable { mutableStateOf("") }
    // When true, the confirmation dialog below is shown.
    val showDiagnosticsConfirm = rememberSaveable { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read into a local so it can key the effect and be smart-cast after the null check.
    val promotion = uiState.value.skikiPromotion
    // Runs the promotion feed only on the home tab, after consent, and while the screen is started.
    LaunchedEffect(lifecycleOwner, promotion, selectedTab.value, uiState.value.skikiConsented) {
        // The feed needs at least two items, so with zero or one item nothing runs. Because the
        // tab and consent are effect keys, switching away from TAB_HOME or losing consent cancels
        // a running feed.
        if (selectedTab.value == TAB_HOME && uiState.value.skikiConsented
            && promotion != null && promotion.enabled && promotion.items.size > 1
        ) {
            // Suspends until the effect is cancelled, starts the block each time the lifecycle
            // reaches STARTED and cancels it when the lifecycle drops below that.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                promotionFeed(promotion) { action -> onAction(action) }
            }
        }
    }
    if (showDiagnosticsConfirm.value) {
        // Keyed on the state holder so the same dismiss lambda is reused across recompositions;
        // dismissing clears the flag and hides the dialog.
        val dismiss = remember(showDiagnosticsConfirm) { { showDiagnosticsConfirm.value = false } }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Skiki") },
            text = { Text("Show Skiki promotions?") },
            confirmButton = { DiagnosticsConfirmButton(showDiagnosticsConfirm, onAction) },
            dismissButton = { DiagnosticsDismissButton(showDiagnosticsConfirm) }
        )
    }
    // The screen counts as busy when either the general loading flag or the Skiki busy flag is
    // true.
    val isBusy = loadingState.value || uiState.value.skikiBusy
    // Null when no row's guid equals selectedGuid, including when the group has no rows.
    val activeRow = serverGroupState.value
        .rows.firstOrNull { row -> row.guid == uiState.value.selectedGuid }

    val view = LocalView.current
    // Runs after every successful composition. It sets both bar appearances to non-light, which
    // gives light icons over the dark theme; if the view's context is not an Activity, nothing is
    // changed.
    SideEffect {
        (view.context as? Activity)?.let { activity ->
            WindowCompat.getInsetsController(activity.window, view).apply {
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
    }

    // Roles not set here keep the dark scheme defaults.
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
        // State holders are passed whole so the scaffold can both read and change them.
        SkikiScreenScaffold(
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
            profileText = profileText,
            showDiagnosticsConfirm = showDiagnosticsConfirm
        )
    }
}

// The promotion banner shown as a list item: it picks the promotion to display, then draws its
// title, body, image or fallback text, and a button to move to the next promotion.
@Composable
internal fun LazyItemScope.SkikiPromotionBanner(
    promotion: SkikiPromotion?,
    state: MainUiState,
    openPromotion: (SkikiPromotion?) -> Unit,
    onAction: (MainAction) -> Unit,
) {
    // Empty when the promotion is null or has no items.
    val allPromotions = promotion?.items.orEmpty()
    // With items [A (url a), B (url b)] and skikiPromotionId b, B is shown; an id that matches no
    // url falls back to A. With no items, the promotion itself is shown, which may be null.
    val current = if (allPromotions.isNotEmpty()) {
        allPromotions.firstOrNull { it.url == state.skikiPromotionId }
            ?: allPromotions.first()
    } else {
        promotion
    }
    // A string resource is used when there is no current promotion or it has no title; the body
    // falls back the same way.
    val title = current?.title ?: stringResource(R.string.skiki_host_banner_title)
    val body = current?.body ?: stringResource(R.string.skiki_host_banner_body)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.skiki_ad), modifier = Modifier.weight(1f), color = AdViolet, fontSize = 9.sp)
            // The next button appears only when there is more than one item to move to.
            if (allPromotions.size > 1) {
                TextButton(onClick = { onAction(MainAction.NextSkikiPromotion) }) {
                    // Shows a 1-based position: B in [A, B] gives 2 of 2. indexOf returns the
                    // first equal item, so with duplicate items the position is that of the first
                    // copy.
                    Text(
                        stringResource(R.string.skiki_next_ad, allPromotions.indexOf(current) + 1, allPromotions.size),
                        fontSize = 11.sp,
                    )
                }
            }
        }
        // The whole card is clickable and passes current to openPromotion, even when current is
        // null.
        Card(
            onClick = { openPromotion(current) },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = AdPanel),
        ) {
            // A null promotion shows the bundled banner drawable at a 3:1 aspect ratio.
            if (current == null) {
                Image(
                    painter = painterResource(R.drawable.skiki_paranoia_banner),
                    contentDescription = "$title. $body",
                    modifier = Modifier.fillMaxWidth().aspectRatio(3f),
                    contentScale = ContentScale.Fit,
                )
            } else if (current.imageUrl != null) {
                // While the remote image loads, and if it fails, the title and body are shown as
                // text in its place.
                SubcomposeAsyncImage(
                    model = current.imageUrl,
                    contentDescription = "$title. $body",
                    modifier = Modifier.fillMaxWidth().aspectRatio(3f),
                    loading = { Text("$title\n$body", modifier = Modifier.padding(12.dp)) },
                    error = { Text("$title\n$body", modifier = Modifier.padding(12.dp)) },
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Text-only layout for promotions without an image URL, with the more label
                // aligned to the end.
                Column(modifier = Modifier.fillMaxWidth().padding(17.dp), verticalArrangement = Arrangement.Top) {
                    Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(body, color = Color(0xFFD0BCE0), fontSize = 12.sp)
                    Text(stringResource(R.string.skiki_ad_more), modifier = Modifier.align(Alignment.End), color = AdViolet, fontSize = 12.sp)
                }
            }
        }
    }
}
