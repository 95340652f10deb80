package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetec.ang.R
import com.belvetec.ang.handler.SkikiPromotion

internal val Sky = Color(0xFF65D3FF)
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
    showDiagnostics: MutableState<Boolean>,
) {
    // The header is always the first item, in every mode and consent state.
    item {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.app_name).uppercase(), fontSize = 34.sp, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic, letterSpacing = (-1).sp)
                Text(stringResource(R.string.skiki_tagline), color = Color(0xFFB9DCFF), fontSize = 11.sp)
            }
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.skiki_free), color = Sky, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            // Any mode other than 0 or 1 falls into the diagnostics branch, so 2 here opens
            // diagnostics and settings.
            IconButton(onClick = { mode.value = 2 }) { Text("⋮", fontSize = 24.sp) }
        }
    }
    // The progress bar sits directly under the header whenever busy is true.
    if (busy) {
        item {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
    // The update notice is shown only after consent; before it, only the consent items appear
    // below the header.
    if (state.value.skikiConsented) {
        state.value.skikiUpdate?.let { update ->
            item {
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // A null latest version is formatted as an empty string rather than hiding
                        // the card.
                        Text(stringResource(R.string.update_new_version_found, update.latestVersion ?: ""), fontWeight = FontWeight.SemiBold)
                        TextButton(onClick = { onOpen(MainDestination.CheckUpdate) }) { Text("Подробнее о версии", color = Sky) }
                    }
                }
            }
        }
    }
    // The message is shown in both the consented and unconsented states, above the mode or consent
    // items.
    state.value.skikiMessage?.let { message ->
        item { Text(stringResource(message), color = Sky, modifier = Modifier.fillMaxWidth()) }
    }
    // Until consent is given, these consent items replace the mode content entirely, whatever mode
    // holds.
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
        item { TextButton(onClick = { onOpenUrl("https://vpn-app.example/privacy") }) { Text("Политика конфиденциальности", color = Sky, fontSize = 11.sp) } }
        item {
            Button(onClick = { onAction(MainAction.AcceptSkikiConsent) }, modifier = Modifier.fillMaxWidth()) {
                Text("Принять и продолжить", fontWeight = FontWeight.Black)
            }
        }
        item {
            OutlinedButton(
                onClick = onDecline,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Не принимаю и закрыть", fontWeight = FontWeight.ExtraBold) }
        }
    } else
    when (mode.value) {
        0 -> {
            item { SkikiCurrentServerItem(currentServer, state, busy, mode, onAction) }
            item { Text("Подключить другой профиль", color = Sky, fontWeight = FontWeight.Bold) }
            val promotion = state.value.skikiPromotion
            // A null promotion still shows the promotion item; only a promotion with enabled false
            // hides it. The item is given locationPromotion, not this value.
            val showPromotion = promotion == null || promotion.enabled
            if (showPromotion) item { SkikiPromotionItem(locationPromotion, state, onOpenUrl, onAction) }
            item { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.skiki_locations), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold); TextButton(onClick = { onAction(MainAction.UpdateSubscriptions) }, enabled = !busy) { Text(stringResource(R.string.update_subscription), color = Sky) } } }
            // Group chips appear only when there is more than one group to choose from.
            if (state.value.groups.size > 1) item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys must be unique within the row, so two groups with the same id would
                    // break it. A chip is disabled only while running and the group is the
                    // location group; a null location group compares as an empty string.
                    items(state.value.groups, key = { it.id }) { group -> SkikiGroupChip(group, state.value.selectedGroup == group.id, !state.value.isRunning || group.id != state.value.locationGroup.orEmpty()) { onAction(MainAction.SelectGroup(group.id)) } }
                }
            }
            // Shown only when the current group has no rows and nothing is in progress, so an
            // empty list during a refresh shows only the progress bar. Tapping it switches to the
            // add-profile mode.
            if (groupState.value.rows.isEmpty() && !busy) item { OutlinedButton(onClick = { mode.value = 1 }, modifier = Modifier.fillMaxWidth()) { Text("Добавить профиль") } }
            val visibleRows = groupState.value.rows
            // Rows are keyed by guid, which must be unique within the list.
            items(visibleRows, key = { it.guid }) { row -> SkikiRowItem(row, state.value.selectedServer, state.value.isRunning, state.value.measuringServer, busy, onAction) }
        }
        1 -> {
            item { Text("Добавить сервер или подписку", fontSize = 30.sp, fontWeight = FontWeight.Black) }
            item { Text("Ссылка активирует проверенный сервер одним тапом.") }
            item { Button(onClick = onScan, modifier = Modifier.fillMaxWidth()) { Text("Сканировать QR-код", fontWeight = FontWeight.Bold) } }
            item { OutlinedButton(onClick = { onAction(MainAction.ImportSkikiClipboard) }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(R.string.server_add_from_clipboard), fontWeight = FontWeight.Bold) } }
            item { OutlinedTextField(value = profileText.value, onValueChange = { profileText.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("vless://, vmess://, trojan://, ss://…") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)) }
            item { SkikiProfileActions(busy, onAction, profileText) }
            item { OutlinedButton(onClick = { onOpen(MainDestination.Subscriptions) }, modifier = Modifier.fillMaxWidth()) { Text("Список профилей/подписок") } }
        }
        else -> {
            item { Text("Диагностика", fontSize = 30.sp, fontWeight = FontWeight.Black) }
            item { OutlinedButton(onClick = { showDiagnostics.value = true }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Запустить диагностику") } }
            // The report line appears only once a diagnostic id exists; the selection container
            // lets the id be copied.
            state.value.skikiDiagnosticId?.let { id -> item { SelectionContainer { Text(stringResource(R.string.skiki_diagnostics_report, id), color = Sky) } } }
            // The order of this list sets the order of the buttons on screen.
            listOf(MainDestination.PerAppProxy, MainDestination.Routing, MainDestination.Settings, MainDestination.CheckUpdate, MainDestination.About).forEach { dest ->
                item { OutlinedButton(onClick = { onOpen(dest) }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(containerColor = Panel, contentColor = Color(0xFFEFF8FF)), border = BorderStroke(1.dp, Color(0xFF487ECE)), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp)) { Text(stringResource(dest.labelRes)) } }
            }
            item { TextButton(onClick = { onOpenUrl("https://vpn-app.example/privacy") }) { Text("Политика конфиденциальности") } }
            item { TextButton(onClick = { onOpenUrl("https://vpn-app.example/delete-account") }) { Text("Удаление аккаунта или данных") } }
        }
    }
}
