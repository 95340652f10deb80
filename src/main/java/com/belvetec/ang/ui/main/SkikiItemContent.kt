/*
 * Renders the item at an index: it casts the element to GroupMapItem, marks it selected when its
 * id equals the state's selectedGroupId, and hands FilterChip a click handler and a label.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.belvetec.ang.dto.GroupMapItem

// Shows one group as a filter chip, selected when it is the currently selected group.
internal class SkikiItemContent(
    private val items: List<Any?>,
    private val onAction: (Any?) -> Unit,
    private val uiState: State<MainUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as GroupMapItem
        val selected = item.id == uiState.value.selectedGroupId
        // Keyed on onAction and item, so the SkikiItemClick handler is rebuilt only when either of
        // them changes.
        val actionHandler = remember(onAction, item) { SkikiItemClick(onAction, item) }
        FilterChip(
            selected,
            actionHandler,
            { SkikiChipLabel(item) },
        )
    }
}
