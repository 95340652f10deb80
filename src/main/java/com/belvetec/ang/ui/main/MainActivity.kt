package com.belvetec.ang.ui.main

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.belvetec.ang.handler.SkikiLinks
import com.belvetec.ang.service.SkikiServiceManager
import com.belvetec.ang.ui.AboutActivity
import com.belvetec.ang.ui.PerAppProxyActivity
import com.belvetec.ang.ui.RoutingActivity
import com.belvetec.ang.ui.SettingsActivity
import com.belvetec.ang.ui.SubscriptionsActivity
import com.belvetec.ang.ui.checkupdate.CheckUpdateActivity

class MainActivity : ComponentActivity() {
    private val mainViewModel: MainViewModel by viewModels()

    /** The user's answer to the VPN consent; connecting goes on only when granted. */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) mainViewModel.onAction(MainAction.ToggleService)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainViewModel.startConsented()
        setContent {
            SkikiScreen(
                mainViewModel = mainViewModel,
                onAction = ::dispatch,
                onNavigate = { startActivity(Intent(this, activityOf(it))) },
                onCabinet = { openUrl(SkikiLinks.CABINET) },
                onPromotion = ::openUrl,
                onDecline = ::finish,
            )
        }
    }

    /** Back from another screen (Subscriptions), which may have replaced profiles, the lists and selection are read again. */
    override fun onRestart() {
        super.onRestart()
        mainViewModel.setupGroupTab(true)
        mainViewModel.refreshSelectedGuid()
    }

    private fun dispatch(action: MainAction) {
        if (action == MainAction.ToggleService && !mainViewModel.uiState.value.isRunning && SkikiServiceManager.vpnMode()) {
            VpnService.prepare(this)?.let {
                vpnPermission.launch(it)
                return
            }
        }
        mainViewModel.onAction(action)
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun activityOf(destination: MainDestination): Class<*> = when (destination) {
        MainDestination.PerAppProxy -> PerAppProxyActivity::class.java
        MainDestination.Routing -> RoutingActivity::class.java
        MainDestination.Settings -> SettingsActivity::class.java
        MainDestination.CheckUpdate -> CheckUpdateActivity::class.java
        MainDestination.About -> AboutActivity::class.java
        MainDestination.Subscriptions -> SubscriptionsActivity::class.java
    }
}
