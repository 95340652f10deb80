package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Handles the toggle click: opens the prompt when no server is selected,
// otherwise sends the toggle-service action.
private fun onToggleClick(
    onAction: (MainAction) -> Unit,
    uiState: State<MainUiState>,
    promptState: MutableState<Int>
) {
    if (uiState.value.selectedGuid == null) {
        promptState.value = 1
        // Returning here means ToggleService is never sent while selectedGuid is null.
        return
    }
    onAction(MainAction.ToggleService)
}
