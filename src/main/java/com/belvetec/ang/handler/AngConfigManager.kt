package com.belvetec.ang.handler

import android.util.Base64
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.google.gson.JsonParser
import java.net.URI
import java.net.URLDecoder
import java.util.UUID

/** Parses share links and subscription contents into stored profiles. */
object AngConfigManager {
    /**
     * Parses [server] (share links, one a line, plain or base64) into profiles of subscription [subid].
     * Unless [append], the subscription's old profiles are replaced, but only when something parsed.
     * @return the number of profiles stored.
     */
    fun parseConfigViaSub(server: String?, subid: String, append: Boolean): Int {
        val text = server.orEmpty().trim()
        val lines = (if (text.contains("://")) text else decodeBase64(text) ?: return 0).lines()
        val profiles = lines.mapNotNull { parseShareLink(it.trim(), subid) }
        if (profiles.isEmpty()) return 0
        // The selected server, when replaced, stays selected under its new guid if its link comes back.
        val selectedLink = MmkvManager.decodeSelectServerConfig()?.takeIf { !append && it.subscriptionId == subid }?.shareLink
        if (!append) MmkvManager.removeServerViaSubid(subid)
        profiles.forEach { profile ->
            val guid = UUID.randomUUID().toString()
            MmkvManager.encodeServerConfig(guid, profile)
            if (profile.shareLink == selectedLink) MmkvManager.setSelectServer(guid)
        }
        return profiles.size
    }

    /**
     * Imports a pasted batch: share links go into [subid]; https lines, when there are no share
     * links, are added as subscriptions.
     * @return the number of profiles and the number of subscriptions added.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Pair<Int, Int> {
        val count = parseConfigViaSub(server, subid, append)
        if (count > 0) return count to 0
        val known = MmkvManager.decodeSubscriptions().map { it.subscription.url }
        val urls = server.orEmpty().lines().mapNotNull { SkikiLinks.subscription(it) }.distinct() - known.toSet()
        urls.forEach { url ->
            MmkvManager.encodeSubscription(UUID.randomUUID().toString(), SubscriptionItem(remarks = URI(url).host, url = url))
        }
        return 0 to urls.size
    }

    fun parseShareLink(link: String, subid: String): ProfileItem? = runCatching {
        val type = EConfigType.entries.firstOrNull { it.scheme.isNotEmpty() && link.startsWith(it.scheme) } ?: return null
        if (type == EConfigType.VMESS) return parseVmess(link, subid)
        var uri = URI(link)
        var password = uri.userInfo.orEmpty()
        var method: String? = null
        if (type == EConfigType.SHADOWSOCKS) {
            if (uri.port == -1) {
                // ss://base64(method:password@host:port)#remarks
                uri = URI("ss://" + decodeBase64(uri.rawAuthority).orEmpty() + (uri.rawFragment?.let { "#$it" } ?: ""))
                password = uri.rawUserInfo.orEmpty()
            } else if (!password.contains(':')) {
                password = decodeBase64(password).orEmpty()
            }
            method = password.substringBefore(':')
            password = password.substringAfter(':')
        }
        val query = uri.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        require(uri.host != null && uri.port in 1..65535 && password.isNotEmpty())
        ProfileItem(
            configType = type,
            remarks = uri.rawFragment?.let(::decode) ?: uri.host,
            server = uri.host,
            serverPort = uri.port,
            password = password,
            method = method,
            security = query["security"] ?: if (type == EConfigType.TROJAN || type == EConfigType.HYSTERIA2) "tls" else null,
            sni = query["sni"] ?: query["peer"],
            insecure = (query["allowInsecure"] ?: query["insecure"])?.let { it == "1" || it == "true" },
            network = query["type"] ?: "tcp",
            subscriptionId = subid,
            shareLink = link,
        )
    }.getOrNull()

    private fun parseVmess(link: String, subid: String): ProfileItem? {
        val json = JsonParser.parseString(decodeBase64(link.removePrefix(EConfigType.VMESS.scheme)) ?: return null).asJsonObject
        fun field(name: String) = json.get(name)?.asString?.takeIf { it.isNotEmpty() }
        return ProfileItem(
            configType = EConfigType.VMESS,
            remarks = field("ps") ?: field("add").orEmpty(),
            server = field("add") ?: return null,
            serverPort = field("port")?.toIntOrNull() ?: return null,
            password = field("id") ?: return null,
            security = field("tls"),
            sni = field("sni"),
            insecure = field("allowInsecure")?.let { it == "1" || it == "true" },
            network = field("net") ?: "tcp",
            subscriptionId = subid,
            shareLink = link,
        )
    }

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

    private fun decodeBase64(text: String): String? = runCatching {
        val clean = text.trim().replace("\n", "").replace("\r", "")
        val flags = if (clean.contains('-') || clean.contains('_')) Base64.URL_SAFE else Base64.DEFAULT
        String(Base64.decode(clean, flags or Base64.NO_WRAP), Charsets.UTF_8)
    }.getOrNull()
}
