/*
 * Streams an APK from input to output while computing its SHA-256, with a MAX_BYTES cap, an
 * optional expected size and percent progress, then fails if the hash differs. ensureActive runs
 * around each read so the caller can abort.
 */
package com.belvetec.ang.handler

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

object SkikiApkTransfer {
    const val MAX_BYTES = 200L * 1024L * 1024L

    fun copyVerified(
        input: InputStream,
        output: OutputStream,
        expectedHash: String,
        expectedSize: Long,
        progress: (Int?) -> Unit,
        ensureActive: () -> Unit = {}
    ) {
        require(expectedHash.matches(Regex("[a-fA-F0-9]{64}")))
        // An expected size of -1 means the size is unknown
        require(expectedSize == -1L || expectedSize in 1..MAX_BYTES)
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var bytes = 0L
        var lastPercent: Int? = null
        // Null first signals unknown progress; with an unknown size, later reports stay null and
        // are skipped.
        progress(null)
        while (true) {
            ensureActive()
            val read = input.read(buffer)
            ensureActive()
            if (read == -1) break
            if (read == 0) continue
            bytes += read
            // These checks run before the chunk is written, but earlier chunks are already in
            // output.
            require(bytes <= MAX_BYTES)
            require(expectedSize < 0 || bytes <= expectedSize)
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            // For a size of 1000 with 250 bytes read, this gives 25.
            val percent = if (expectedSize > 0) ((bytes * 100L) / expectedSize).toInt() else null
            if (percent != lastPercent) {
                lastPercent = percent
                progress(percent)
            }
        }
        ensureActive()
        // Since && binds first, this passes for non-empty data of unknown size or for an exact
        // size match.
        require(bytes > 0 && expectedSize < 0 || bytes == expectedSize)
        val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
        require(actualHash.equals(expectedHash, ignoreCase = true)) { "APK integrity check failed" }
    }
}
