/*
 * Checks, under Robolectric, that share links and subscription bodies become stored profiles and
 * that a profile becomes a core JSON config. The first test decodes a Base64 list of seven lines
 * and inspects the saved fields for each protocol. It then shows how re-imports replace or keep a
 * subscription's profiles. The second test builds configs with and without the LAN bypass and
 * reads the outbound and routing sections back.
 */
package com.belvetec.ang

import android.util.Base64
import com.belvetec.ang.core.SkikiTransportPolicy
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.SkikiServiceManager
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AngConfigManagerTest {
    /**
     * The vmess link carries a Base64 JSON body encoded with NO_WRAP so it stays on one line; the
     * test later expects this exact string back as the profile's shareLink.
     */
    private val vmess = "vmess://" + Base64.encodeToString(
        """{"v":"2","ps":"VM","add":"vm.example","port":"443","id":"u-1","net":"ws","tls":"tls","sni":"cdn.example"}""".toByteArray(), Base64.NO_WRAP,
    )
    /**
     * Seven lines, of which the last two are expected to be rejected: a vless link with no user or
     * port, and text that is no link at all.
     */
    private val links = listOf(
        "vless://u-2@vl.example:8443?security=reality&sni=sni.example&type=grpc#VL%20one",
        "trojan://pw@tr.example:443?allowInsecure=1#TR",
        "ss://" + Base64.encodeToString("aes-256-gcm:se~cret".toByteArray(), Base64.NO_WRAP) + "@ss.example:8388#SS",
        "hysteria2://hy@hy.example:8443?sni=hy.example#HY",
        vmess,
        "vless://no-port.example#bad",
        "nonsense",
    )

    /**
     * Reads every stored server, drops guids whose config fails to decode, and keeps only those
     * tagged with the given subscription id.
     */
    private fun profiles(subid: String) = MmkvManager.decodeServerList().mapNotNull(MmkvManager::decodeServerConfig).filter { it.subscriptionId == subid }

    @Test
    fun subscriptionOfShareLinksBecomesProfiles() {
        // The DEFAULT flag wraps the Base64 output with line breaks, so parsing must accept a
        // wrapped subscription body.
        val content = Base64.encodeToString(links.joinToString("\n").toByteArray(), Base64.DEFAULT)
        // Returns the count of saved profiles: 7 lines minus the 2 invalid ones gives 5.
        assertEquals(5, AngConfigManager.parseConfigViaSub(content, "sub", false))
        // Keys by remarks, which come from the URL fragment, so VL%20one is expected to arrive
        // decoded as VL one.
        val byName = profiles("sub").associateBy { it.remarks }
        assertEquals(setOf("VL one", "TR", "SS", "HY", "VM"), byName.keys)
        with(byName.getValue("VL one")) {
            assertEquals(listOf("vl.example", "8443", "u-2", "reality", "sni.example", "grpc"), listOf(server, "$serverPort", password, security, sni, network))
        }
        // allowInsecure=1 is expected to map to insecure true, and a trojan link with no security
        // parameter is expected to default to tls.
        assertEquals(true, byName.getValue("TR").insecure)
        assertEquals("tls", byName.getValue("TR").security)
        // The ss user part is Base64 of method and password joined by a colon; the tilde in the
        // password must survive intact.
        assertEquals(listOf("aes-256-gcm", "se~cret"), byName.getValue("SS").let { listOf(it.method, it.password) })
        assertEquals(listOf("vm.example", "u-1", "ws", "cdn.example"), byName.getValue("VM").let { listOf(it.server, it.password, it.network, it.sni) })
        assertEquals(vmess, byName.getValue("VM").shareLink)

        // A plain re-import replaces the subscription's profiles; one that parses to nothing keeps them.
        assertEquals(1, AngConfigManager.parseConfigViaSub(links[1], "sub", false))
        assertEquals(listOf("TR"), profiles("sub").map { it.remarks })
        assertEquals(0, AngConfigManager.parseConfigViaSub("nonsense", "sub", false))
        assertEquals(1, profiles("sub").size)
        // With append set, the link is added beside the stored TR profile, so the pair reports one
        // link and the count rises to 2.
        assertEquals(1 to 0, AngConfigManager.importBatchConfig(links[0], "sub", true))
        assertEquals(2, profiles("sub").size)
        // A subscription URL is not parsed as a share link; the second slot of the pair counts it
        // instead.
        assertEquals(0 to 1, AngConfigManager.importBatchConfig("https://acme.example/api/sub/family", "", true))
    }

    @Test
    fun coreConfigCarriesProfileAndLanRule() {
        // Using !! makes a failed parse fail the test at once.
        val profile = AngConfigManager.parseShareLink(links[0], "s")!!
        val config = JsonParser.parseString(SkikiServiceManager.buildConfig(profile, bypassLan = true)).asJsonObject
        val proxy = config.getAsJsonArray("outbounds")[0].asJsonObject
        assertEquals("vless", proxy["protocol"].asString)
        val server = proxy.getAsJsonObject("settings").getAsJsonArray("vnext")[0].asJsonObject
        assertEquals(listOf("vl.example", "8443", "u-2"), listOf(server["address"].asString, server["port"].asString, server.getAsJsonArray("users")[0].asJsonObject["id"].asString))
        assertEquals("sni.example", proxy.getAsJsonObject("streamSettings").getAsJsonObject("tlsSettings")["serverName"].asString)
        // With bypassLan on, the first routing rule matches geoip:private.
        assertEquals("geoip:private", config.getAsJsonObject("routing").getAsJsonArray("rules")[0].asJsonObject.getAsJsonArray("ip")[0].asString)
        // The vless reality config is expected to pass this policy check, while the trojan config
        // built below is expected to fail it.
        assertTrue(SkikiTransportPolicy.encryptedJson(config.toString()))
        val open = JsonParser.parseString(SkikiServiceManager.buildConfig(AngConfigManager.parseShareLink(links[1], "s")!!, bypassLan = false)).asJsonObject
        // Without bypassLan, no routing rules are emitted at all.
        assertEquals(0, open.getAsJsonObject("routing").getAsJsonArray("rules").size())
        assertEquals("tr.example", open.getAsJsonArray("outbounds")[0].asJsonObject.getAsJsonObject("settings").getAsJsonArray("servers")[0].asJsonObject["address"].asString)
        assertFalse(SkikiTransportPolicy.encryptedJson(open.toString()))
        assertEquals(EConfigType.SHADOWSOCKS, AngConfigManager.parseShareLink(links[2], "s")!!.configType)
    }
}
