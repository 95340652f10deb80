/*
 * Imports the pasted server text into the currently selected group and reports the outcome by
 * toast, rebuilding the group tabs whenever servers or subscriptions were added.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

/** Imports a batch of servers into the selected group. */
internal suspend fun MainViewModel.importBatchConfig(server: String) {
    try {
        val (count, countSub) = dataSource.importBatchConfig(server, uiState.value.selectedGroupId, true)
        if (count > 0) {
            toast(dataSource.getString(R.string.title_import_config_count, count))
            setupGroupTab(true)
        } else if (countSub > 0) {
            setupGroupTab(true)
        } else {
            toastError(R.string.toast_failure)
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation does not show a failure toast.
        throw e
    } catch (e: Exception) {
        LogUtil.e("pro.skiki.vpn", "Failed to import batch config", e)
        toastError(R.string.toast_failure)
    }
}
