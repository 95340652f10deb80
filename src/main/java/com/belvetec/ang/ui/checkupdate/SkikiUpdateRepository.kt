/*
 * Suspend operations to check for a release, download it to a File while reporting integer
 * progress, then verify that file.
 */
package com.belvetec.ang.ui.checkupdate

import com.belvetec.ang.dto.CheckUpdateResult
import java.io.File

interface SkikiUpdateRepository {
    suspend fun check(): CheckUpdateResult
    suspend fun download(release: CheckUpdateResult, progress: (Int) -> Unit): File
    suspend fun verify(file: File, release: CheckUpdateResult)
}
