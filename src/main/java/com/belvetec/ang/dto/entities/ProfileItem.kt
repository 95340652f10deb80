package com.belvetec.ang.dto.entities

import com.belvetec.ang.enums.EConfigType

/** One server profile parsed from a share link; [shareLink] is the link it came from. */
data class ProfileItem(
    val configType: EConfigType,
    val remarks: String = "",
    val server: String = "",
    val serverPort: Int = 443,
    val password: String = "",
    val method: String? = null,
    val security: String? = null,
    val sni: String? = null,
    val insecure: Boolean? = null,
    val network: String? = null,
    val subscriptionId: String = "",
    val shareLink: String = "",
)
