/*
 * Draws the main Skiki screen in Jetpack Compose: a Scaffold whose bottom bar appears only after
 * consent, and a LazyColumn whose rows come from skikiScreenItems. One MutableState<Int> acts as
 * both the tab bar selection and the content mode, so the bar, the ⋮ button, the add-profile
 * button and the connect button can all switch the section shown. User intents leave the screen as
 * MainAction values through onAction, or as navigation and URL callbacks. Locally the code changes
 * only a few MutableStates: the tab index, the typed profile text and the diagnostics confirmation
 * flag. The two Diagnostics buttons read and clear that same flag.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.handler.SkikiLinks
import com.belvetec.ang.handler.SkikiPromotion

/**
 * Dark navy used for the navigation bar, the settings background and the lower end of the screen
 * gradient.
 */
internal val Ink = Color(0xFF071631)

@Composable
internal fun DiagnosticsConfirmButton(showDiagnosticsConfirm: MutableState<Boolean>, onAction: (MainAction) -> Unit) {
    // Clears the flag before sending the action, so the confirmation closes in the same click that
    // starts SendSkikiDiagnostics.
    TextButton(onClick = {
        showDiagnosticsConfirm.value = false
        onAction(MainAction.SendSkikiDiagnostics)
    }) { Text(stringResource(R.string.skiki_diagnostics_send)) }
}

@Composable
internal fun DiagnosticsDismissButton(showDiagnosticsConfirm: MutableState<Boolean>) {
    // Cancelling only clears the flag; no MainAction is sent.
    TextButton(onClick = { showDiagnosticsConfirm.value = false }) {
        Text(stringResource(android.R.string.cancel))
    }
}

/**
 * The tab index, the profile text and the diagnostics flag are owned by the caller and passed in
 * as MutableState, so they survive recomposition of this screen and are shared with the items it
 * builds.
 */
@Composable
internal fun SkikiScreenScaffold(
    selectedTab: MutableState<Int>,
    uiState: State<MainUiState>,
    isBusy: Boolean,
    onNavigate: (MainDestination) -> Unit,
    onPromotion: (String) -> Unit,
    onAction: (MainAction) -> Unit,
    onDecline: () -> Unit,
    activeRow: ServerRowUiModel?,
    promotion: SkikiPromotion?,
    serverGroupState: State<ServerGroupUiState>,
    onCabinet: () -> Unit,
    profileText: MutableState<String>,
    showDiagnosticsConfirm: MutableState<Boolean>,
) {
    // The Scaffold draws a blue-to-Ink gradient behind everything. The container is transparent
    // except on tab 2, where it is solid Ink and hides the gradient. The list applies the Scaffold
    // insets, consumes them, then adds imePadding, so keyboard space is not padded a second time.
    Scaffold(
        modifier = Modifier.background(Brush.verticalGradient(listOf(Color(0xFF225DC1), Ink, Ink))),
        bottomBar = {
            if (uiState.value.skikiConsented) {
                // Before consent there is no bottom bar, so no tab can be picked there; the
                // content shows only the consent block.
                NavigationBar(containerColor = Ink) {
                    // The position in this list is the value written to selectedTab, and
                    // skikiScreenItems reads that value as its mode. Reordering these labels
                    // changes which section each item opens.
                    listOf(
                        R.string.skiki_connection,
                        R.string.skiki_subscription,
                        R.string.title_settings,
                    ).forEachIndexed { index, labelRes ->
                        NavigationBarItem(
                            selected = selectedTab.value == index,
                            onClick = { selectedTab.value = index },
                            icon = {
                                // Tab order: connection, subscription, settings
                                Icon(
                                    painterResource(
                                        when (index) {
                                            // Icons follow the same indices; index 2, or any later
                                            // one, falls to the settings icon.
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
        containerColor = if (selectedTab.value != 2) Color.Transparent else Ink,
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
            // Arguments are matched by position, and several names differ on the other side:
            // selectedTab becomes mode, onPromotion becomes onOpenUrl, onCabinet becomes onScan.
            // Changing the order in either signature silently rewires callbacks of the same type.
            skikiScreenItems(
                isBusy,
                selectedTab,
                uiState,
                onNavigate,
                onPromotion,
                onAction,
                onDecline,
                activeRow,
                promotion,
                serverGroupState,
                onCabinet,
                profileText,
                showDiagnosticsConfirm,
            )
        }
    }
}

/**
 * Light blue accent used for links, notices and secondary labels.
 */
internal val Sky = Color(0xFF65D3FF)
/**
 * Dark blue fill for the consent card and the settings buttons.
 */
internal val Panel = Color(0xFF102954)

// Lazy list content of the Skiki screen: the header, the update and consent notices and the
// items of the current mode (0 = locations, 1 = add a profile, any other = diagnostics and settings).
internal fun LazyListScope.skikiScreenItems(
    busy: Boolean,
    mode: MutableState<Int>,
    state: State<MainUiState>,
    onOpen: (MainDestination) -> Unit,
    onOpenUrl: (String) -> Unit,
    onAction: (MainAction) -> Unit,
    onDecline: () -> Unit,
    currentServer: ServerRowUiModel?,
    locationPromotion: SkikiPromotion?,
    groupState: State<ServerGroupUiState>,
    onScan: () -> Unit,
    profileText: MutableState<String>,
    showDiagnosticsConfirm: MutableState<Boolean>,
) {
    // The header row is always the first item, whatever the consent state or mode.
    item {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.app_name).uppercase(), fontSize = 34.sp, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic, letterSpacing = (-1).sp)
                Text(stringResource(R.string.skiki_tagline), color = Color(0xFFB9DCFF), fontSize = 11.sp)
            }
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.skiki_free), color = Sky, fontSize = 11.sp)
            // The weighted spacer takes the leftover width and pushes the ⋮ button to the end of
            // the row.
            Spacer(Modifier.weight(1f))
            // Sets mode 2, the same value the settings tab writes, so the bar also shows settings
            // as selected. Before consent the change has no visible effect.
            IconButton(onClick = { mode.value = 2 }) { Text("⋮", fontSize = 24.sp) }
        }
    }
    // The progress bar is present only while busy; the same flag disables the buttons that start
    // work.
    if (busy) {
        item {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
    // The update card needs both consent and a non-null skikiUpdate. A null latestVersion is
    // formatted into the string as an empty string.
    if (state.value.skikiConsented) {
        state.value.skikiUpdate?.let { update ->
            item {
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(stringResource(R.string.update_new_version_found, update.latestVersion ?: ""), fontWeight = FontWeight.SemiBold)
                        TextButton(onClick = { onOpen(MainDestination.CheckUpdate) }) { Text("Подробнее о версии", color = Sky) }
                    }
                }
            }
        }
    }
    // skikiMessage holds a string resource id, resolved here. It is shown whether or not consent
    // was given.
    state.value.skikiMessage?.let { message ->
        item { Text(stringResource(message), color = Sky, modifier = Modifier.fillMaxWidth()) }
    }
    // Consent gate: until skikiConsented is true, only this block follows the header and the mode
    // value is ignored.
    if (!state.value.skikiConsented) {
        item {
            OutlinedCard(colors = CardDefaults.outlinedCardColors(containerColor = Panel)) {
                Text(
                    stringResource(R.string.main_vpn_consent_text),
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
        item { Text(stringResource(R.string.ok_agreement), color = Color(0xFFBFC8FF), fontSize = 11.sp) }
        // The privacy link is opened through the caller's URL callback, not inside the app.
        item { TextButton(onClick = { onOpenUrl("https://vpn-app.example/privacy") }) { Text("Политика конфиденциальности", color = Sky, fontSize = 11.sp) } }
        item {
            // Accepting only sends AcceptSkikiConsent. The gate opens when the state's
            // skikiConsented turns true, not from this click.
            Button(onClick = { onAction(MainAction.AcceptSkikiConsent) }, modifier = Modifier.fillMaxWidth()) {
                Text("Принять и продолжить", fontWeight = FontWeight.Black)
            }
        }
        item {
            // Declining calls onDecline directly and sends no MainAction.
            OutlinedButton(
                onClick = onDecline,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Не принимаю и закрыть", fontWeight = FontWeight.ExtraBold) }
        }
    } else
    when (mode.value) {
        // Home section: the connection card, an optional promotion, group chips and the server
        // rows of the selected group.
        TAB_HOME -> {
            // The card receives mode so its connect button can switch to the add-profile section.
            item { SkikiServerItem(currentServer, state, busy, mode, onAction) }
            item { Text("Подключить другой профиль", color = Sky, fontWeight = FontWeight.Bold) }
            val promotion = state.value.skikiPromotion
            // The check reads state.skikiPromotion, but the banner shows locationPromotion. When
            // the state's promotion is null, the banner is still shown. A null URL from the banner
            // falls back to SkikiLinks.CABINET.
            val showPromotion = promotion == null || promotion.enabled
            if (showPromotion) item { SkikiPromotionBanner(locationPromotion, state.value, { onOpenUrl(it?.url ?: SkikiLinks.CABINET) }, onAction) }
            // The refresh button sends UpdateSubscriptions and is disabled while busy.
            item { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.skiki_locations), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold); TextButton(onClick = { onAction(MainAction.UpdateSubscriptions) }, enabled = !busy) { Text(stringResource(R.string.update_subscription), color = Sky) } } }
            // Chips appear only with two or more groups. The third chip argument is false only for
            // the running location's group. Example: running with locationGroup "g1" gives g1
            // false and g2 true. A null locationGroup compares as "".
            if (state.value.groups.size > 1) item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(state.value.groups, key = { it.id }) { group -> SkikiGroupChip(group, state.value.selectedGroupId == group.id, !state.value.isRunning || group.id != state.value.locationGroup.orEmpty()) { onAction(MainAction.SelectGroup(group.id)) } }
                }
            }
            // When the group has no rows and nothing is loading, this button sends the user to
            // mode 1.
            if (groupState.value.rows.isEmpty() && !busy) item { OutlinedButton(onClick = { mode.value = 1 }, modifier = Modifier.fillMaxWidth()) { Text("Добавить профиль") } }
            val visibleRows = groupState.value.rows
            // Rows are keyed by guid. Compose requires these keys to be unique, so duplicate guids
            // within a group would fail at layout.
            items(visibleRows, key = { it.guid }) { row -> SkikiRowItem(row, state.value.selectedGuid, state.value.isRunning, state.value.measuringServer, busy, onAction) }
        }
        // Add-profile section, reached from the subscription tab, the empty-list button or the
        // connect button with no server selected.
        1 -> {
            item { Text("Добавить сервер или подписку", fontSize = 30.sp, fontWeight = FontWeight.Black) }
            item { Text("Ссылка активирует проверенный сервер одним тапом.") }
            // Calls the callback that the scaffold received as onCabinet.
            item { Button(onClick = onScan, modifier = Modifier.fillMaxWidth()) { Text("Сканировать QR-код", fontWeight = FontWeight.Bold) } }
            item { OutlinedButton(onClick = { onAction(MainAction.ImportSkikiClipboard) }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(R.string.server_add_from_clipboard), fontWeight = FontWeight.Bold) } }
            // Typed text lives in profileText, which is hoisted. It keeps its value across mode
            // switches, and SkikiProfileActions reads the same state.
            item { OutlinedTextField(value = profileText.value, onValueChange = { profileText.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("vless://, vmess://, trojan://, ss://…") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)) }
            // Gets the same MutableState, so it acts on whatever is typed in the field above.
            item { SkikiProfileActions(busy, onAction, profileText) }
            item { OutlinedButton(onClick = { onOpen(MainDestination.Subscriptions) }, modifier = Modifier.fillMaxWidth()) { Text("Список профилей/подписок") } }
        }
        else -> {
            // Diagnostics and settings section, shown for mode 2 and any value not matched above.
            item { Text("Диагностика", fontSize = 30.sp, fontWeight = FontWeight.Black) }
            // Only opens the confirmation. The report is sent by DiagnosticsConfirmButton after
            // the user confirms.
            item { OutlinedButton(onClick = { showDiagnosticsConfirm.value = true }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Запустить диагностику") } }
            // The report id is selectable text so it can be copied; it appears once
            // skikiDiagnosticId is set.
            state.value.skikiDiagnosticId?.let { id -> item { SelectionContainer { Text(stringResource(R.string.skiki_diagnostics_report, id), color = Sky) } } }
            // One list item per destination, in this fixed order, each labelled from the
            // destination's labelRes.
            listOf(MainDestination.PerAppProxy, MainDestination.Routing, MainDestination.Settings, MainDestination.CheckUpdate, MainDestination.About).forEach { dest ->
                item { OutlinedButton(onClick = { onOpen(dest) }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(containerColor = Panel, contentColor = Color(0xFFEFF8FF)), border = BorderStroke(1.dp, Color(0xFF487ECE)), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp)) { Text(stringResource(dest.labelRes)) } }
            }
            item { TextButton(onClick = { onOpenUrl("https://vpn-app.example/privacy") }) { Text("Политика конфиденциальности") } }
            // Opens the account and data deletion page through the same URL callback as the
            // privacy link.
            item { TextButton(onClick = { onOpenUrl("https://vpn-app.example/delete-account") }) { Text("Удаление аккаунта или данных") } }
        }
    }
}

/**
 * Connection card: the mascot and a round connect/disconnect button side by side, with status text
 * and the current server name below.
 */
@Composable
private fun LazyItemScope.SkikiServerItem(
    item: ServerRowUiModel?,
    mainState: State<MainUiState>,
    loading: Boolean,
    mode: MutableState<Int>,
    onAction: (MainAction) -> Unit,
) {
    // The clip comes before the background so the gradient follows the 24dp rounded corners; the
    // border is drawn on the same shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF235AC1), Color(0xFF112C62))
                )
            )
            .border(1.dp, Color(0xFF487ECE), RoundedCornerShape(24.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The mascot and the button column share the row width equally through weight(1f).
            SkikiMascot(
                connected = mainState.value.isRunning,
                modifier = Modifier
                    .weight(1f)
                    .height(154.dp)
            )

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A 136dp outlined circle drawn around the 118dp button, which forms a thin ring.
                Box(
                    modifier = Modifier
                        .size(136.dp)
                        .border(1.dp, Color(0xFF6BBEF8), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Remembered per State, mode and onAction object. Because it gets State, not a
                    // value, the click reads selectedGuid at click time rather than at
                    // composition.
                    val onToggle = remember(mainState, mode, onAction) {
                        {
                            onToggleClick(
                                onAction = onAction,
                                uiState = mainState,
                                mode = mode,
                            )
                        }
                    }
                    // The container colour is transparent so the radial gradient, clipped to a
                    // circle, shows through. The button is disabled while loading.
                    Button(
                        onClick = onToggle,
                        modifier = Modifier
                            .size(118.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.radialGradient(
                                    listOf(Color(0xFF91E5FF), Color(0xFF216FE5))
                                )
                            ),
                        enabled = !loading,
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                painter = painterResource(R.drawable.skiki_power),
                                contentDescription = null,
                                modifier = Modifier.size(34.dp),
                                tint = Color.White,
                            )
                            Spacer(Modifier.height(8.dp))
                            // The label follows isRunning: the disconnect text while running, the
                            // connect text otherwise.
                            Text(
                                text = if (mainState.value.isRunning) stringResource(R.string.skiki_disconnect) else stringResource(R.string.skiki_connect),
                                color = Color.White,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }

        // Status line: teal connected text while running, the white headline otherwise.
        Text(
            text = if (mainState.value.isRunning) stringResource(R.string.skiki_connected) else stringResource(R.string.skiki_headline),
            color = if (mainState.value.isRunning) Color(0xFF69EAD8) else Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        // Shows the remarks of the given row, or a choose-server prompt when no row is given; cut
        // to two lines with an ellipsis.
        Text(
            text = item?.remarks ?: stringResource(R.string.skiki_choose_server),
            color = Color(0xFFB7D6FA),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Handles the toggle click: switches to the add-profile mode when no server is
// selected, otherwise sends the toggle-service action.
private fun onToggleClick(
    onAction: (MainAction) -> Unit,
    uiState: State<MainUiState>,
    mode: MutableState<Int>
) {
    // Example: with selectedGuid null, the click sets mode 1 and returns, so ToggleService is
    // never sent without a selected server.
    if (uiState.value.selectedGuid == null) {
        mode.value = 1
        return
    }
    // Starting or stopping is left to whoever handles ToggleService; this function does not check
    // isRunning.
    onAction(MainAction.ToggleService)
}
