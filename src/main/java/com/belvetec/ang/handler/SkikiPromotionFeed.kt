/*
 * Turns a bounded JSON payload into a SkikiPromotion, either one banner or a rotating list. parse
 * handles the size limit, the top-level enabled switch and the items array, while banner validates
 * each object's title, https link and optional image.
 */
package com.belvetec.ang.handler

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI

object SkikiPromotionFeed {
    fun parse(raw: String): SkikiPromotion? {
        // Input over 16,384 characters throws IllegalArgumentException before any parsing.
        require(raw.length <= 16_384)
        val json = JsonParser.parseString(raw).asJsonObject
        if (json.get("enabled")?.asBoolean == false) {
            return SkikiPromotion("", "", "", enabled = false)
        }
        // Defaults to 8 and is clamped, so 3 becomes 5 and 90 becomes 60.
        val rotation = (json.get("rotationSeconds")?.asInt ?: 8).coerceIn(5, 60)
        if (json.has("items")) {
            val items =
                json.getAsJsonArray("items")
                    .take(10)
                    .mapNotNull { element -> runCatching { banner(element.asJsonObject) }.getOrNull() }
                    .distinctBy(SkikiPromotion::url)
            val first =
                items.firstOrNull() ?: return SkikiPromotion("", "", "", enabled = false)
            return first.copy(items = items, rotationSeconds = rotation)
        }
        return banner(json)
    }

    private fun banner(json: JsonObject): SkikiPromotion? {
        if (json.get("enabled")?.asBoolean == false) return null
        val title = (json.get("title")?.asString ?: "").take(80)
        val body = (json.get("body")?.asString ?: "").take(240)
        val url = json.get("url")?.asString ?: ""
        val uri = URI(url)
        if (title.isBlank() || uri.scheme != "https") return null
        if (uri.host.isNullOrBlank() || uri.userInfo != null) return null
        return SkikiPromotion(
            title = title,
            body = body,
            url = url,
            imageUrl =
                json.get("imageUrl")?.takeUnless { it.isJsonNull }?.asString?.takeIf {
                    it.matches(Regex("https://app-host\\.example/app/banners/[a-z0-9-]{1,80}\\.(png|jpg|webp|gif)"))
                },
        )
    }
}
