/*
 * Checks raw link text and derives a hashed device identifier; the functions share no state, and
 * both link checks turn any URI parse error into null through runCatching.
 */
package com.belvetec.ang.handler

import java.net.URI
import java.security.MessageDigest

/**
 * Validates subscription and activation links and derives device identifiers.
 */
object SkikiLinks {
    const val CABINET = "https://acme.example/web/"
    const val PROMOTION = "https://acme.example/api/acme/promotion"
    const val REDEEM = "https://acme.example/api/acme/activation/redeem"
    const val DIAGNOSTICS = "https://acme.example/api/acme/diagnostics"

    /** @return an absolute HTTPS subscription URL, or null for any other input. */
    fun subscription(raw: String): String? = runCatching {
        val uri = URI(raw.trim())
        val isSubscription = uri.scheme == "https" &&
            uri.host?.isNotBlank() == true && uri.userInfo == null
        if (isSubscription) URI(raw.trim().substringBefore('#')).toASCIIString() else null
    }.getOrNull()

    /** @return the code carried in the fragment of a connect link, or null. */
    fun activationCode(raw: String): String? = runCatching {
        val uri = URI(raw)
        if (uri.scheme != "https" || uri.host != "acme.example" || uri.path != "/acme/connect" ||
            uri.port !in listOf(-1, 443) || uri.userInfo != null || uri.query != null) return null
        val code = uri.rawFragment?.removePrefix("code=")
        // The fragment must begin with "code=" and the rest must be exactly 43 URL-safe
        // characters, otherwise the result is null.
        code?.takeIf { uri.rawFragment.startsWith("code=") && Regex("[A-Za-z0-9_-]{43}").matches(it) }
    }.getOrNull()

    /** Hex SHA-256 of the identifier with a fixed application salt. */
    fun deviceId(androidId: String): String = MessageDigest.getInstance("SHA-256")
        .digest("example.acme.vpn:$androidId".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
