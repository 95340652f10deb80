package com.belvetec.ang.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.handler.SkikiPromotion
import kotlinx.coroutines.delay

@Composable
internal fun SkikiMascot(connected: Boolean, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(if (connected) R.drawable.skiki_mascot_connected else R.drawable.skiki_mascot_idle),
        contentDescription = null,
        modifier = modifier,
    )
}

@Composable
internal fun SkikiChipLabel(item: GroupMapItem) {
    Text(item.remarks, maxLines = 1)
}

@Composable
internal fun SkikiGroupChip(group: GroupMapItem, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { SkikiChipLabel(group) }, enabled = enabled)
}

/** Selects the group of a chip. */
internal class SkikiItemClick(private val onAction: (Any?) -> Unit, private val item: GroupMapItem) : () -> Unit {
    override fun invoke() = onAction(MainAction.SelectGroup(item.id))
}

@Composable
internal fun LazyItemScope.SkikiRowItem(
    row: ServerRowUiModel,
    selectedGuid: String?,
    isRunning: Boolean,
    measuringServer: String?,
    busy: Boolean,
    onAction: (MainAction) -> Unit,
) {
    val selected = row.guid == selectedGuid
    Card(
        onClick = { onAction(MainAction.SelectServer(row.guid)) },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = if (selected) Color(0xFF174A82) else Panel, contentColor = Color(0xFFEFF8FF)),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(row.remarks, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                Text(row.address, fontSize = 11.sp, color = Color(0xFFA9C9EF))
            }
            when {
                measuringServer == row.guid -> Text("…", color = Sky)
                row.delay == null -> Unit
                row.delay < 0 -> Text(stringResource(R.string.skiki_delay_failed), color = Color(0xFFFF8A80), fontSize = 12.sp)
                else -> Text("${row.delay} ms", color = Color(0xFF69EAD8), fontSize = 12.sp)
            }
            TextButton(onClick = { onAction(MainAction.MeasureDelay(row.guid)) }, enabled = measuringServer == null) {
                Text(stringResource(R.string.skiki_measure), color = Sky)
            }
        }
    }
}

@Composable
internal fun SkikiProfileActions(busy: Boolean, onAction: (MainAction) -> Unit, profileText: MutableState<String>) {
    Button(
        onClick = { onAction(MainAction.ImportText(profileText.value)) },
        enabled = !busy && profileText.value.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.skiki_import), fontWeight = FontWeight.Bold) }
}

/** Steps the banner every rotationSeconds until cancelled. */
internal suspend fun promotionFeed(promotion: SkikiPromotion, onAction: (MainAction) -> Unit) {
    while (true) {
        delay(promotion.rotationSeconds * 1000L)
        onAction(MainAction.NextSkikiPromotion)
    }
}
