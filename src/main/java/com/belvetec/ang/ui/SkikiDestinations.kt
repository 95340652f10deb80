package com.belvetec.ang.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.SkikiServiceManager
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.VersionInfoBlock
import com.belvetec.ang.ui.main.MainAction
import com.belvetec.ang.ui.main.MainViewModel

/** A secondary screen: the top bar with back, then [content] in a column. */
private fun ComponentActivity.showScreen(titleRes: Int, isBusy: @Composable () -> Boolean = { false }, content: @Composable ColumnScope.() -> Unit) {
    setContent {
        MaterialTheme {
            Scaffold(topBar = { AppTopBar(stringResource(titleRes), ::finish, isBusy()) }) { padding ->
                Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    content()
                    NavigationBarsSpacer()
                }
            }
        }
    }
}

/** A row with [label] and a switch bound to the boolean setting [key]. */
@Composable
private fun SettingSwitch(label: String, key: String, default: Boolean) {
    val checked = remember { mutableStateOf(MmkvManager.decodeSettingsBool(key, default)) }
    val toggle: (Boolean) -> Unit = { value ->
        checked.value = value
        MmkvManager.encodeSettings(key, value)
    }
    Row(Modifier.fillMaxWidth().toggleable(checked.value, onValueChange = toggle), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked.value, onCheckedChange = null)
    }
}

class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showScreen(R.string.title_settings) {
            SettingSwitch(stringResource(R.string.settings_vpn_mode), SkikiServiceManager.KEY_VPN_MODE, true)
        }
    }
}

class RoutingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showScreen(R.string.title_routing) {
            SettingSwitch(stringResource(R.string.routing_bypass_lan), SkikiServiceManager.KEY_BYPASS_LAN, true)
        }
    }
}

/** Installed apps with checkboxes; the VPN carries only the checked ones, or all when none is. */
class PerAppProxyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val apps = packageManager.getInstalledApplications(0).filter { it.packageName != packageName }
            .map { it.packageName to it.loadLabel(packageManager).toString() }.sortedBy { it.second.lowercase() }
        showScreen(R.string.title_per_app_proxy) {
            val chosen = remember { mutableStateOf(SkikiServiceManager.perAppSet()) }
            LazyColumn {
                items(apps, key = { it.first }) { (pkg, label) ->
                    val toggle: (Boolean) -> Unit = { on ->
                        chosen.value = if (on) chosen.value + pkg else chosen.value - pkg
                        MmkvManager.encodeSettings(SkikiServiceManager.KEY_PER_APP_SET, chosen.value.joinToString(","))
                    }
                    Row(Modifier.fillMaxWidth().toggleable(pkg in chosen.value, onValueChange = toggle), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = pkg in chosen.value, onCheckedChange = null)
                        Column {
                            Text(label)
                            Text(pkg, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

class AboutActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showScreen(R.string.title_about) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            VersionInfoBlock("v0.1.16")
            TextButton(onClick = { open("https://vpn-app.example/privacy") }) { Text("Политика конфиденциальности") }
            TextButton(onClick = { open("https://vpn-app.example/delete-account") }) { Text("Удаление аккаунта или данных") }
        }
    }

    private fun open(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/** Each subscription with its server count and an update button, and export of all share links. */
class SubscriptionsActivity : ComponentActivity() {
    private val mainViewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showScreen(R.string.title_subscriptions, isBusy = { mainViewModel.isLoading.collectAsState().value }) {
            val state by mainViewModel.uiState.collectAsState()
            val busy by mainViewModel.isLoading.collectAsState()
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.groups, key = { it.id }) { group ->
                    val rows by mainViewModel.serverGroupState(group.id).collectAsState()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${group.remarks} (${rows.rows.size})")
                            Text(mainViewModel.dataSource.getSubscriptionItem(group.id)?.url.orEmpty(), style = MaterialTheme.typography.bodySmall)
                        }
                        TextButton(onClick = { mainViewModel.onAction(MainAction.UpdateSubscription(group.id)) }, enabled = !busy) {
                            Text(stringResource(R.string.update_subscription))
                        }
                    }
                }
            }
            OutlinedButton(onClick = { mainViewModel.onAction(MainAction.ExportAll) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.export_all))
            }
        }
    }
}
