/*
 * Validates an update manifest JSON and decides whether it offers an installable newer release.
 * Every check uses require, so a wrong package, URL, hash, size or version format throws instead
 * of returning a result.
 */
package com.belvetec.ang.handler

import com.google.gson.JsonParser
import com.belvetec.ang.dto.CheckUpdateResult
import java.net.URI

object SkikiRelease {
    fun parse(
        text: String,
        installed: String,
        sdk: Int,
    ): CheckUpdateResult {
        require(text.length <= 64 * 1024)
        val json = JsonParser.parseString(text).asJsonObject
        require(json.get("packageName")?.asString == "pro.skiki.vpn")
        val latest = json.get("versionName").asString
        val latestParts = parts(latest)
        val installedParts = parts(installed)
        val uri = URI(json.get("downloadUrl").asString)
        // The URL is accepted only if it uses https on that host with the default port, has no
        // query or fragment, and its path names the same version.
        require(
            uri.scheme == "https" &&
                uri.host == "app-host.example" &&
                uri.userInfo == null &&
                uri.port in listOf(-1, 443) &&
                uri.query == null &&
                uri.fragment == null &&
                uri.rawPath == "/app/releases/App-$latest.apk",
        )
        require(json.get("sha256").asString.matches(Regex("[a-fA-F0-9]{64}")))
        val minSdk = json.get("minSdk").asInt
        require(minSdk >= 24)
        // Versions are compared numerically part by part: 1.4.0 against 1.3.9 first differs at 4 >
        // 3, so it is newer, while equal versions have no differing part and give false.
        val newer =
            latestParts
                .zip(installedParts)
                .firstOrNull { it.first != it.second }
                ?.let { it.first > it.second } == true &&
                sdk >= minSdk
        return if (newer) {
            CheckUpdateResult(
                true,
                latest,
                json.get("notes")?.asString.orEmpty().take(4_000),
                uri.toASCIIString(),
                sha256 = json.get("sha256").asString.lowercase(),
            )
        } else {
            CheckUpdateResult(false)
        }
    }

    private fun parts(value: String): List<Int> {
        // The value must be exactly three dot-separated numbers of one to six digits each.
        require(value.matches(Regex("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")))
        return value.split('.').map { it.toInt() }
    }
}
