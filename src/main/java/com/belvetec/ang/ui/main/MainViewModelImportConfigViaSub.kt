/*
 * Refreshes subscriptions through the data source and turns the returned counts into one toast.
 * The group tabs and the server selection are rebuilt only when configs came back.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

/** Re-downloads one subscription by [subId], or all subscriptions when [subId] is empty. */
internal fun MainViewModel.importConfigViaSub(subId: String) {
    try {
        val result = if (subId.isEmpty()) {
            dataSource.updateConfigViaSubAll()
        } else {
            // An unknown id returns quietly, with no toast and no refresh.
            val item = dataSource.getSubscriptionItem(subId) ?: return
            dataSource.updateConfigViaSub(SubscriptionCache(subId, item))
        }

        // All three counts at zero means no subscription was tried.
        if (result.successCount + result.failureCount + result.skipCount == 0) {
            toast(R.string.title_update_subscription_no_subscription)
        } else if (result.successCount > 0 && result.failureCount + result.skipCount == 0) {
            toast(getQuantityString(R.plurals.title_update_config_count, result.configCount, result.configCount))
        } else {
            toast(dataSource.getString(R.string.title_update_subscription_result, result.configCount, result.successCount, result.failureCount, result.skipCount))
        }

        // Tabs are rebuilt before the selection is refreshed.
        if (result.configCount > 0) {
            setupGroupTab(true)
            refreshSelectedGuid()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("pro.skiki.vpn", "Subscription update failed", e)
        toastError(R.string.toast_failure)
    }
}
