package com.belvetec.ang.ui.checkupdate

import android.content.Context
import android.os.Build
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.handler.SkikiApkTransfer
import com.belvetec.ang.handler.SkikiRelease
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Checks the release host, downloads the APK into the cache dir and verifies its hash. */
class AndroidSkikiUpdateRepository(private val context: Context) : SkikiUpdateRepository {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    override suspend fun check(): CheckUpdateResult = withContext(Dispatchers.IO) {
        get(RELEASE_URL).use { SkikiRelease.parse(it.body.string(), "0.1.16", Build.VERSION.SDK_INT) }
    }

    override suspend fun download(release: CheckUpdateResult, progress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val file = File(context.cacheDir, "updates/App-${release.latestVersion}.apk")
        file.parentFile?.mkdirs()
        try {
            get(checkNotNull(release.downloadUrl)).use { response ->
                file.outputStream().use { output ->
                    SkikiApkTransfer.copyVerified(
                        response.body.byteStream(), output, checkNotNull(release.sha256), response.body.contentLength(),
                        // Only known percents go on; an unknown size leaves the bar indeterminate.
                        progress = { percent -> percent?.let(progress) },
                        ensureActive = { ensureActive() },
                    )
                }
            }
            file
        } catch (e: Throwable) {
            file.delete()
            throw e
        }
    }

    /** Re-reads the file through the same size and hash check as the download. */
    override suspend fun verify(file: File, release: CheckUpdateResult) = withContext(Dispatchers.IO) {
        file.inputStream().use { input ->
            val discard = object : OutputStream() {
                override fun write(b: Int) = Unit
            }
            SkikiApkTransfer.copyVerified(input, discard, checkNotNull(release.sha256), file.length(), progress = {})
        }
    }

    private fun get(url: String): Response {
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code}")
        }
        return response
    }

    companion object {
        const val RELEASE_URL = "https://app-host.example/app/releases/latest.json"
    }
}
