/*
 * Unit-tests the app's policy helpers: the transport check on JSON configs and on profiles,
 * subscription and activation links and the device id, the verified APK copy, release parsing, the
 * promotion feed, and the diagnostic mode and reason mapping. The private builders (outbound, sha,
 * copy, release) produce the JSON strings and inputs the tests feed in. Each case differs from the
 * one next to it by a single field. The tests share no state, so their order does not matter.
 */
package com.belvetec.ang

import com.belvetec.ang.core.SkikiTransportPolicy
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.SkikiApkTransfer
import com.belvetec.ang.handler.SkikiDiagnosticPolicy
import com.belvetec.ang.handler.SkikiLinks
import com.belvetec.ang.handler.SkikiPromotionFeed
import com.belvetec.ang.handler.SkikiRelease
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SkikiPoliciesTest {
    /**
     * A null security is written as the bare JSON literal null, because the let yields null and
     * the string template prints it as null. This is what the vmess case below relies on.
     */
    private fun outbound(protocol: String, security: String?, insecure: Boolean = false) =
        """{"protocol":"$protocol","streamSettings":{"security":${security?.let { "\"$it\"" }},"tlsSettings":{"allowInsecure":$insecure}}}"""

    @Test
    fun transportPolicyAcceptsOnlyVerifiedTls() {
        // A freedom outbound with no streamSettings at all.
        val direct = """{"protocol":"freedom"}"""
        // The expected outcome is true even though a plain freedom outbound sits beside the VLESS
        // one, and even with the protocol written in upper case.
        assertTrue(SkikiTransportPolicy.encryptedJson("""{"outbounds":[${outbound("VLESS", "reality")},$direct]}"""))
        assertFalse(SkikiTransportPolicy.encryptedJson("""{"outbounds":[${outbound("trojan", "tls", insecure = true)}]}"""))
        assertFalse(SkikiTransportPolicy.encryptedJson("""{"outbounds":[${outbound("shadowsocks", "tls")}]}"""))
        assertFalse(SkikiTransportPolicy.encryptedJson("""{"outbounds":[${outbound("vmess", null)}]}"""))
        // With only the direct outbound the result must be false, so at least one outbound has to
        // pass the check.
        assertFalse(SkikiTransportPolicy.encryptedJson("""{"outbounds":[$direct]}"""))
        // Text that is not JSON must give false; a thrown exception would fail this test instead.
        assertFalse(SkikiTransportPolicy.encryptedJson("not json"))
        // The profile check is expected to accept security written as "TLS" in upper case.
        assertTrue(SkikiTransportPolicy.encrypted(ProfileItem(EConfigType.TROJAN, security = "TLS")))
        assertFalse(SkikiTransportPolicy.encrypted(ProfileItem(EConfigType.VLESS, security = "tls", insecure = true)))
        assertFalse(SkikiTransportPolicy.encrypted(ProfileItem(EConfigType.SHADOWSOCKS, security = "tls")))
    }

    @Test
    fun linksAreCheckedAndDeviceIdIsStable() {
        // The expected result has the spaces trimmed and the #name fragment dropped.
        assertEquals("https://acme.example/api/sub/x", SkikiLinks.subscription(" https://acme.example/api/sub/x#name "))
        assertNull(SkikiLinks.subscription("http://acme.example/sub"))
        assertNull(SkikiLinks.subscription("https://user@acme.example/sub"))
        // The length matters: the case below with one character fewer (42) must be rejected.
        val code = "A".repeat(43)
        assertEquals(code, SkikiLinks.activationCode("https://acme.example/acme/connect#code=$code"))
        // The same link with an explicit port, a different host or a query string must each give
        // null.
        assertNull(SkikiLinks.activationCode("https://acme.example:8443/acme/connect#code=$code"))
        assertNull(SkikiLinks.activationCode("https://other.example/acme/connect#code=$code"))
        assertNull(SkikiLinks.activationCode("https://acme.example/acme/connect?x=1#code=$code"))
        assertNull(SkikiLinks.activationCode("https://acme.example/acme/connect#code=${code.drop(1)}"))
        // The device id must be the same for the same input, and it must be 64 lowercase hex
        // characters that differ between inputs.
        assertEquals(SkikiLinks.deviceId("id-1"), SkikiLinks.deviceId("id-1"))
        assertTrue(SkikiLinks.deviceId("id-1").matches(Regex("[0-9a-f]{64}")) && SkikiLinks.deviceId("id-1") != SkikiLinks.deviceId("id-2"))
    }

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The output is thrown away. runCatching turns any thrown failure into isFailure, and each
     * progress callback value is appended to the list.
     */
    private fun copy(bytes: ByteArray, hash: String, size: Long, progress: MutableList<Int?> = mutableListOf()) =
        runCatching { SkikiApkTransfer.copyVerified(ByteArrayInputStream(bytes), ByteArrayOutputStream(), hash, size, { progress += it }) }

    @Test
    fun apkTransferVerifiesSizeAndHash() {
        // 200,000 bytes whose values wrap every 256 through toByte.
        val apk = ByteArray(200_000) { it.toByte() }
        val progress = mutableListOf<Int?>()
        assertTrue(copy(apk, sha(apk).uppercase(), apk.size.toLong(), progress).isSuccess)
        // The expected list starts with null and then gives percentages. The steps fit 65,536-byte
        // reads with the percent rounded down: 65536/200000 gives 32, 131072 gives 65, 196608
        // gives 98, and the full size gives 100.
        assertEquals(listOf(null, 32, 65, 98, 100), progress)
        // A size of -1 is accepted when the hash matches.
        assertTrue(copy(apk, sha(apk), -1).isSuccess)
        assertTrue(copy(apk, sha(apk.copyOf(10)), -1).isFailure)
        // A size off by one in either direction must fail even when the hash is correct.
        assertTrue(copy(apk, sha(apk), apk.size - 1L).isFailure)
        assertTrue(copy(apk, sha(apk), apk.size + 1L).isFailure)
        // An empty stream must fail even though its own hash is supplied.
        assertTrue(copy(ByteArray(0), sha(ByteArray(0)), -1).isFailure)
        assertTrue(copy(apk, "xyz", -1).isFailure)
    }

    /**
     * The sha256 field is 64 uppercase hex characters, and by default the download path carries
     * the same version as versionName.
     */
    private fun release(version: String, minSdk: Int = 24, path: String = "/app/releases/App-$version.apk") =
        """{"packageName":"pro.skiki.vpn","versionName":"$version","minSdk":$minSdk,"notes":"n",
            "downloadUrl":"https://app-host.example$path","sha256":"${"AB".repeat(32)}"}"""

    @Test
    fun releaseIsNewerOnlyByVersionAndSdk() {
        val update = SkikiRelease.parse(release("0.1.17"), "0.1.16", 30)
        assertTrue(update.hasUpdate)
        assertEquals("https://app-host.example/app/releases/App-0.1.17.apk", update.downloadUrl)
        // The hash is expected back in lowercase.
        assertEquals("ab".repeat(32), update.sha256)
        // Versions compare by numeric part: 0.10.0 is newer than 0.9.5, although a plain text
        // comparison would order them the other way.
        assertTrue(SkikiRelease.parse(release("0.10.0"), "0.9.5", 30).hasUpdate)
        assertFalse(SkikiRelease.parse(release("0.1.16"), "0.1.16", 30).hasUpdate)
        assertFalse(SkikiRelease.parse(release("0.1.15"), "0.1.16", 30).hasUpdate)
        // A newer version that needs SDK 31 gives no update on a device with SDK 30.
        assertFalse(SkikiRelease.parse(release("0.2.0", minSdk = 31), "0.1.16", 30).hasUpdate)
        // A download URL that names another version must make parse throw.
        assertTrue(runCatching { SkikiRelease.parse(release("0.2.0", path = "/app/releases/App-0.1.0.apk"), "0.1.16", 30) }.isFailure)
        assertTrue(runCatching { SkikiRelease.parse(release("0.2"), "0.1.16", 30) }.isFailure)
    }

    @Test
    fun promotionFeedKeepsValidBannersAndClampsRotation() {
        // Item B is dropped for its http URL, C keeps its entry but loses its image from another
        // host, D repeats A's URL and is dropped, and E is disabled.
        val feed = SkikiPromotionFeed.parse(
            """{"rotationSeconds":2,"items":[{"title":"A","url":"https://a.example/1","imageUrl":"https://app-host.example/app/banners/a.png"},
            {"title":"B","url":"http://a.example/2"},{"title":"C","url":"https://a.example/3","imageUrl":"https://evil.example/c.png"},
            {"title":"D","url":"https://a.example/1"},{"title":"E","url":"https://a.example/5","enabled":false}]}"""
        )!!
        assertEquals(listOf("A", "C"), feed.items.map { it.title })
        assertEquals(5, feed.rotationSeconds)
        assertEquals("https://app-host.example/app/banners/a.png", feed.imageUrl)
        assertNull(feed.items[1].imageUrl)
        assertEquals(60, SkikiPromotionFeed.parse("""{"rotationSeconds":90,"items":[{"title":"A","url":"https://a.example/"}]}""")!!.rotationSeconds)
        assertFalse(SkikiPromotionFeed.parse("""{"enabled":false}""")!!.enabled)
        assertFalse(SkikiPromotionFeed.parse("""{"items":[]}""")!!.enabled)
        // An object shaped like a single item, with an empty title and no items key, must give
        // null, whereas an empty items list gives a disabled feed.
        assertNull(SkikiPromotionFeed.parse("""{"title":"","url":"https://a.example/"}"""))
    }

    @Test
    fun diagnosticPolicyOrdersModesAndReasons() {
        // Root mode wins over vpn, and vpn wins over proxy.
        assertEquals("root", SkikiDiagnosticPolicy.mode(vpn = true, root = true))
        assertEquals("vpn", SkikiDiagnosticPolicy.mode(vpn = true, root = false))
        assertEquals("proxy", SkikiDiagnosticPolicy.mode(vpn = false, root = false))
        // The message holds both "timed out" and "connection refused", and the expected answer is
        // timeout, so the order of the checks decides the result.
        assertEquals("timeout", SkikiDiagnosticPolicy.reason("connect timed out: connection refused"))
        assertEquals("dns", SkikiDiagnosticPolicy.reason("java.net.UnknownHostException: x"))
        assertEquals("tls", SkikiDiagnosticPolicy.reason("SSLHandshakeException"))
        assertEquals("connection_refused", SkikiDiagnosticPolicy.reason("java.net.ConnectException: Connection refused"))
        assertEquals("port_busy", SkikiDiagnosticPolicy.reason("Address already in use"))
        assertEquals("unknown", SkikiDiagnosticPolicy.reason(null))
        // reasons must also list not_connected, which no reason() call here returns.
        assertTrue(SkikiDiagnosticPolicy.reasons.containsAll(listOf("timeout", "dns", "tls", "unknown", "not_connected")))
    }
}
