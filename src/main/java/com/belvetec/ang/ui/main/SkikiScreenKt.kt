package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.handler.SkikiPromotion

/**
 * Ink is the gradient's lower two stops, the bar colour and the settings background, so these
 * blend with no visible edge.
 */
private val Ink = Color(0xFF071631)

private fun setInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readString(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun DiagnosticsConfirmButton(showDiagnosticsConfirm: MutableState<Boolean>, onAction: (MainAction) -> Unit) {
    // The dialog flag is cleared before the action is sent, so the confirmation closes whatever
    // the handler does.
    TextButton(onClick = {
        setFlag(showDiagnosticsConfirm, false)
        onAction(MainAction.SendSkikiDiagnostics)
    }) { Text(stringResource(R.string.skiki_diagnostics_send)) }
}

@Composable
private fun DiagnosticsDismissButton(showDiagnosticsConfirm: MutableState<Boolean>) {
    // Cancel only hides the confirmation and sends no action.
    TextButton(onClick = { setFlag(showDiagnosticsConfirm, false) }) {
        Text(stringResource(android.R.string.cancel))
    }
}

@Composable
private fun SkikiScreenScaffold(
    section: MutableState<Int>,
    screenState: State<MainUiState>,
    flag: Boolean,
    onAction: (MainAction) -> Unit,
    onEvent: (String) -> Unit,
    onSelect: (ServerRowUiModel) -> Unit,
    onClick: () -> Unit,
    server: ServerRowUiModel,
    promotion: SkikiPromotion,
    extraState: State<Boolean>,
    onRetry: () -> Unit,
    textState: MutableState<String>,
    flagState: MutableState<Boolean>,
) {
    // The background gradient only shows through while the container is transparent. Section 2
    // (settings) paints solid Ink instead, so its content does not sit over the gradient.
    Scaffold(
        modifier = Modifier.background(Brush.verticalGradient(listOf(Color(0xFF225DC1), Ink, Ink))),
        bottomBar = {
            if (uiState(screenState).skikiConsented) {
                // The bar exists only once skikiConsented is true, so before consent the user
                // cannot switch sections from here.
                NavigationBar(containerColor = Ink) {
                    // A tab's list index is the value stored in section. Reordering this list also
                    // requires updating the icon mapping below and the section 2 check on
                    // containerColor.
                    listOf(
                        R.string.skiki_connection,
                        R.string.skiki_subscription,
                        R.string.title_settings,
                    ).forEachIndexed { index, labelRes ->
                        NavigationBarItem(
                            selected = readInt(section) == index,
                            onClick = { setInt(section, index) },
                            icon = {
                                // Tab order: connection, subscription, settings
                                Icon(
                                    painterResource(
                                        when (index) {
                                            // The mapping keys on the tab index, not on section.
                                            // Any index past 1 gets the settings icon.
                                            0 -> R.drawable.skiki_power
                                            1 -> R.drawable.ic_subscriptions_24dp
                                            else -> R.drawable.ic_settings_24dp
                                        },
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                )
                            },
                            label = { Text(stringResource(labelRes), maxLines = 1) },
                        )
                    }
                }
            }
        },
        containerColor = if (readInt(section) != 2) Color.Transparent else Ink,
        contentColor = Color(0xFFEFF8FF),
    ) { insets ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(insets)
                .consumeWindowInsets(insets)
                .imePadding(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // All state and callbacks pass through unchanged, so the list items read the same
            // section the bar writes.
            skikiScreenItems(
                flag,
                section,
                screenState,
                onAction,
                onEvent,
                onSelect,
                onClick,
                server,
                promotion,
                extraState,
                onRetry,
                textState,
                flagState,
            )
        }
    }
}
