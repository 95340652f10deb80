package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

/** Copies configs to the clipboard: all servers when no group or keyword filter is set, otherwise the servers currently shown. */
internal fun MainViewModel.exportAllConfigs() {
    try {
        // Empty group id and empty keyword mean no filter, so every server is exported, not just
        // the visible list.
        val guids = if (uiState.value.selectedGroupId.isEmpty() && keywordFilter.isEmpty()) {
            dataSource.getServerGuidList("")
        } else {
            currentServers().map { it.guid }
        }
        val count = dataSource.shareNonCustomConfigsToClipboard(guids)
        if (count > 0) {
            toast(dataSource.getString(R.string.title_export_config_count, count))
        } else {
            toastError(R.string.toast_failure)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("pro.skiki.vpn", "Export failed", e)
        toastError(R.string.toast_failure)
    }
}
