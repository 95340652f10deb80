/*
 * Talks to the subscription service over HTTP. importLink checks consent and the link, can first
 * redeem an activation code for a subscription URL, then downloads the subscription with device
 * headers and stores it. promotion and reportAppVersion make side requests. Blocking requests all
 * pass through fetch on one shared client, while reportAppVersion uses metricsClient
 * asynchronously. Consent stored under CONSENT_KEY gates both the import and the version report,
 * and generated identifiers are persisted in MmkvManager settings under a lock on this object.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.os.Build
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object SkikiManager {
    const val CONSENT_KEY = "skiki_vpn_disclosure_v1"

    /**
     * Redirects are disabled, so a 3xx reply is not successful and fetch reports it as an import
     * failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * A separate client with a six-second overall limit for each version-report call.
     */
    internal val metricsClient = OkHttpClient.Builder()
        .callTimeout(6, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /** Reports the app version once per version after consent; retries on later calls if rejected. */
    suspend fun reportAppVersion() {
        withContext(Dispatchers.IO) {
            if (!MmkvManager.decodeSettingsBool(CONSENT_KEY, false)) return@withContext
            val version = "0.1.16"
            // A stored matching version means this version was already accepted; a rejected report
            // leaves it unset, so the next call tries again.
            if (MmkvManager.decodeSettingsString("skiki_metrics_reported_version") == version) return@withContext
            try {
                // The lock makes concurrent first calls share one generated id; check throws if
                // the write fails, and the catch below logs it.
                val id = synchronized(SkikiManager) {
                    MmkvManager.decodeSettingsString("skiki_metrics_id") ?: UUID.randomUUID().toString()
                        .also { check(MmkvManager.encodeSettings("skiki_metrics_id", it)) }
                }
                val body = JSONObject().put("installation_id", id).put("version", version)
                    .toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder().url("https://acme.example/api/acme/app-launch").post(body).build()
                // Bridges the asynchronous OkHttp call into the coroutine: cancelling the
                // coroutine cancels the call, and the isActive checks keep the callbacks from
                // resuming after cancellation.
                suspendCancellableCoroutine<Boolean> { continuation ->
                    val call = metricsClient.newCall(request)
                    continuation.invokeOnCancellation { call.cancel() }
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, error: IOException) {
                            if (continuation.isActive) continuation.resumeWithException(error)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // use closes the response, and the result is true only for a 2xx
                            // status.
                            response.use { if (continuation.isActive) continuation.resume(it.isSuccessful) }
                        }
                    })
                }.let { ok ->
                    if (ok) {
                        check(MmkvManager.encodeSettings("skiki_metrics_reported_version", version))
                    }
                    else LogUtil.w(msg = "Acme app statistics report rejected; will retry")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                LogUtil.w(msg = "Acme app statistics report failed (${error.javaClass.simpleName})")
            }
        }
    }

    /**
     * @return the imported subscription GUID.
     * @throws IOException for a network failure.
     * @throws SkikiImportException when consent is missing, the link is invalid, the device limit is
     * reached or the import fails.
     */
    fun importLink(context: Context, raw: String, activation: Boolean): String {
        if (!MmkvManager.decodeSettingsBool(CONSENT_KEY, false)) {
            throw SkikiImportException(R.string.skiki_consent_title)
        }
        val url = if (activation) {
            val code = SkikiLinks.activationCode(raw)
                ?: throw SkikiImportException(R.string.skiki_invalid_link)
            val body = JSONObject().put("code", code).toString().toRequestBody("application/json".toMediaType())
            val response = fetch(
                Request.Builder().url(SkikiLinks.REDEEM).post(body).build(),
                activation = true,
            )
            // The redeemed URL passes the same HTTPS check as a pasted link; a missing
            // subscription_url key makes getString throw JSONException rather than
            // SkikiImportException.
            SkikiLinks.subscription(JSONObject(response).getString("subscription_url"))
        } else SkikiLinks.subscription(raw)
        if (url == null) throw SkikiImportException(R.string.skiki_invalid_link)

        // The installation id is created once and then reused, so the hashed x-hwid header stays
        // the same across imports.
        val installationId = synchronized(this) {
            MmkvManager.decodeSettingsString("skiki_installation_id")
                ?: UUID.randomUUID().toString().also { check(MmkvManager.encodeSettings("skiki_installation_id", it)) }
        }
        val identity = mapOf(
            "x-hwid" to SkikiLinks.deviceId(installationId),
            "x-device-os" to "Android",
            "x-ver-os" to Build.VERSION.RELEASE,
            "x-device-model" to Build.MODEL,
        )
        val request = Request.Builder().url(url)
            .header("User-Agent", "v2rayNG/2.3.9 Acme/0.1")
            .also { builder ->
                identity.forEach { (name, value) ->
                    // Header values keep printable ASCII only
                    builder.header(name, value.filter { it.code in 32..126 })
                }
            }.build()
        val content = fetch(request)

        // Matching on the exact URL means that importing the same subscription again updates the
        // existing entry under its old GUID instead of adding a duplicate.
        val existing = MmkvManager.decodeSubscriptions().find { it.subscription.url == url }
        val guid = existing?.guid ?: UUID.randomUUID().toString()
        val original = existing?.subscription
        // Only remarks, URL, enabled flag, update time, User-Agent and identity headers are
        // overwritten; copy keeps the other fields of an existing item.
        val updated = (original ?: SubscriptionItem()).copy(
            remarks = context.getString(R.string.app_name),
            url = url,
            enabled = true,
            updateTime = System.currentTimeMillis(),
            userAgent = request.header("User-Agent").orEmpty(),
            customHeaders = JsonUtil.toJson(identity),
        )
        // The item is saved first and parseConfigViaSub is given its guid; on any failure the
        // previous item is restored, or a new one removed, and the error is rethrown.
        try {
            MmkvManager.encodeSubscription(guid, updated)
            val imported = AngConfigManager.parseConfigViaSub(content, guid, false)
            // A subscription that yields zero configs counts as a failure and triggers the
            // rollback.
            if (imported <= 0) throw SkikiImportException(R.string.skiki_empty_subscription)
            return guid
        } catch (error: Exception) {
            if (original == null) MmkvManager.removeSubscription(guid)
            else MmkvManager.encodeSubscription(guid, original)
            throw error
        }
    }

    /** @return the current promotion, or the cached one if fetching fails. */
    fun promotion(): SkikiPromotion? = try {
        val feed = fetch(Request.Builder().url(SkikiLinks.PROMOTION).build())
        // Only a feed that parses to a promotion is cached; a feed that parses to null returns
        // null without falling back to the cache.
        parsePromotion(feed)?.also { MmkvManager.encodeSettings("skiki_promotion_cache_v1", feed) }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        LogUtil.w(msg = "Acme promotion unavailable (${error.javaClass.simpleName})")
        try {
            MmkvManager.decodeSettingsString("skiki_promotion_cache_v1")?.let(::parsePromotion)
        } catch (cacheError: Exception) {
            null
        }
    }

    /** POSTs a diagnostics report; throws as fetch does when it is not accepted. */
    fun sendDiagnostics(report: JSONObject) {
        fetch(Request.Builder().url(SkikiLinks.DIAGNOSTICS).post(report.toString().toRequestBody("application/json".toMediaType())).build())
    }

    private fun parsePromotion(raw: String): SkikiPromotion? = SkikiPromotionFeed.parse(raw)

    private fun fetch(request: Request, activation: Boolean = false): String {
        client.newCall(request).execute().use { response ->
            if (response.header("x-hwid-max-devices-reached") == "true" ||
                response.header("x-hwid-limit") == "true") {
                throw SkikiImportException(R.string.skiki_device_limit)
            }
            if (!response.isSuccessful) {
                throw SkikiImportException(
                    if (activation && response.code == 410) R.string.skiki_code_expired
                        else R.string.skiki_import_failed
                )
            }
            val output = ByteArrayOutputStream()
            response.body!!.byteStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Reading fails once the total would pass 4 MiB; for example, 4,190,000 bytes
                    // already read plus an 8,192-byte chunk gives 4,198,192, which exceeds
                    // 4,194,304.
                    if (output.size() + read > 4 * 1024 * 1024) {
                        throw SkikiImportException(R.string.skiki_import_failed)
                    }
                    output.write(buffer, 0, read)
                }
            }
            // The bytes are decoded as UTF-8 only after the whole body has been read, so a
            // multi-byte character split across chunks still decodes correctly.
            return output.toString(Charsets.UTF_8.name())
        }
    }
}
