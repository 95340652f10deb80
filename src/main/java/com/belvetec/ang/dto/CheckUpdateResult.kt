package com.belvetec.ang.dto

data class CheckUpdateResult(
    val hasUpdate: Boolean,
    val latestVersion: String? = null,
    val releaseNotes: String? = null,
    val downloadUrl: String? = null,
    val sha256: String? = null,
)

data class GroupMapItem(val id: String, val remarks: String)

/** Counts of one subscription update run: subscriptions updated, failed and skipped, configs imported. */
data class SubscriptionUpdateResult(
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val skipCount: Int = 0,
    val configCount: Int = 0,
)
