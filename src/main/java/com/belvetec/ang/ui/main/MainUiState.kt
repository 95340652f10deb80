package com.belvetec.ang.ui.main

import androidx.annotation.StringRes
import com.belvetec.ang.R
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.handler.SkikiPromotion

data class MainUiState(
    val skikiConsented: Boolean = false,
    val skikiBusy: Boolean = false,
    val skikiMessage: Int? = null,
    val skikiUpdate: CheckUpdateResult? = null,
    val skikiPromotion: SkikiPromotion? = null,
    val skikiPromotionId: String? = null,
    val skikiDiagnosticId: String? = null,
    val groups: List<GroupMapItem> = emptyList(),
    val selectedGroupId: String = "",
    val selectedGuid: String? = null,
    val locationGroup: String? = null,
    val isRunning: Boolean = false,
    val measuringServer: String? = null,
)

/** One server row: [delay] is the last measured delay in ms, -1 for a failure, null when unmeasured. */
data class ServerRowUiModel(val guid: String, val remarks: String, val address: String, val delay: Long? = null)

data class ServerGroupUiState(val rows: List<ServerRowUiModel> = emptyList())

sealed interface MainAction {
    data object AcceptSkikiConsent : MainAction
    data object ToggleService : MainAction
    data class SelectGroup(val id: String) : MainAction
    data class SelectServer(val guid: String) : MainAction
    data class MeasureDelay(val guid: String) : MainAction
    data class ImportSkikiLink(val value: String, val activation: Boolean) : MainAction
    data class ImportText(val text: String) : MainAction
    data object ImportSkikiClipboard : MainAction
    data object NextSkikiPromotion : MainAction
    data object UpdateSubscriptions : MainAction
    data class UpdateSubscription(val subId: String) : MainAction
    data object ExportAll : MainAction
    data object SendSkikiDiagnostics : MainAction
}

enum class MainDestination(@StringRes val labelRes: Int) {
    PerAppProxy(R.string.title_per_app_proxy),
    Routing(R.string.title_routing),
    Settings(R.string.title_settings),
    CheckUpdate(R.string.update_check_for_update),
    About(R.string.title_about),
    Subscriptions(R.string.title_subscriptions),
}
