/*
 * Turns connection settings and error text into short fixed labels for diagnostics. mode picks a
 * label from the vpn and root flags, and reason sorts a message by substring.
 */
package com.belvetec.ang.handler

object SkikiDiagnosticPolicy {
    val reasons = setOf(
        "timeout", "dns", "tls", "permission", "port_busy", "connection_refused",
        "network_unreachable", "http_status", "core_exit", "invalid_config", "cancelled", "unknown",
        "not_connected", "proxy_auth_required"
    )

    /**
     * Root wins when both flags are true.
     */
    fun mode(vpn: Boolean, root: Boolean): String = when {
        root -> "root"
        vpn -> "vpn"
        else -> "proxy"
    }

    fun reason(message: String?): String {
        val value = message.orEmpty().lowercase()
        // The checks run in order and the first match wins, so "SSL handshake timed out" gives
        // timeout. A null message gives unknown.
        return when {
            "timeout" in value || "timed out" in value -> "timeout"
            "unknownhost" in value || "dns" in value -> "dns"
            "ssl" in value || "tls" in value || "certificate" in value -> "tls"
            "permission" in value || "denied" in value -> "permission"
            "address already in use" in value -> "port_busy"
            "refused" in value -> "connection_refused"
            "unreachable" in value -> "network_unreachable"
            "config" in value -> "invalid_config"
            else -> "unknown"
        }
    }
}
