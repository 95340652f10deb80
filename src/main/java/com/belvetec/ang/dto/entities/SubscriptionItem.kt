package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    val remarks: String = "",
    val url: String = "",
    val enabled: Boolean = true,
    val updateTime: Long = 0,
    val userAgent: String = "",
    val customHeaders: String = "",
)

data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
