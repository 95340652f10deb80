/*
 * Judges whether a proxy setup encrypts all its traffic, from either a raw JSON config or a single
 * ProfileItem. Both checks accept only VLESS, VMess, Trojan or Hysteria2 with tls or reality
 * security and nothing marked insecure.
 */
package com.belvetec.ang.core

import com.google.gson.JsonParser
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import java.util.Locale

object SkikiTransportPolicy {
    fun encryptedJson(raw: String): Boolean {
        try {
            val outbounds = JsonParser.parseString(raw).asJsonObject.getAsJsonArray("outbounds")
            var encryptedProxy = 0
            for (element in outbounds) {
                val outbound = element.asJsonObject
                val protocol = outbound.get("protocol")?.asString?.lowercase(Locale.ROOT)
                // Direct, block and DNS outbounds are skipped without being counted; any other
                // protocol, even a missing one, fails the whole config.
                if (protocol in setOf("freedom", "blackhole", "dns")) continue
                if (protocol !in setOf("vless", "vmess", "trojan", "hysteria2")) return false
                encryptedProxy++
                val stream = outbound.getAsJsonObject("streamSettings")
                val security = stream?.get("security")?.asString?.lowercase(Locale.ROOT)
                if (security !in setOf("tls", "reality")) return false
                val tls = stream?.getAsJsonObject("tlsSettings")
                if (tls?.get("allowInsecure")?.asBoolean == true) return false
            }
            // A config with only skipped outbounds, such as freedom plus dns, leaves zero and
            // returns false.
            return encryptedProxy > 0
        } catch (e: Exception) {
            return false
        }
    }

    fun encrypted(profile: ProfileItem): Boolean {
        if (profile.configType !in setOf(EConfigType.VLESS, EConfigType.VMESS, EConfigType.TROJAN, EConfigType.HYSTERIA2)) return false
        val security = profile.security?.lowercase(Locale.ROOT)
        // A null insecure flag passes; only an explicit true rejects.
        return security in setOf("tls", "reality") && profile.insecure != true
    }
}
