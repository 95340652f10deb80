/*
 * Immutable update-flow snapshot: the stage starts at Idle, and the release, progress, file and
 * message resource stay null until set.
 */
package com.belvetec.ang.ui.checkupdate

import com.belvetec.ang.dto.CheckUpdateResult
import java.io.File

data class SkikiUpdateState(
    val stage: UpdateStage = UpdateStage.Idle,
    val release: CheckUpdateResult? = null,
    val progress: Int? = null,
    val file: File? = null,
    val messageRes: Int? = null,
)
