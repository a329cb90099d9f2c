/*
 * Lists a null-filter entry, then one entry per sutra; tapping any entry stores its id, or null,
 * in filter and closes the menu.
 */
package com.zenrodex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenrodex.HistoryRow
import com.zenrodex.L
import com.zenrodex.Sutra

@Composable
private fun ColumnScope.HistoryScreenSutraMenu(
    active: String?,
    sutras: List<Sutra>,
    filter: MutableState<String?>,
    open: MutableState<Boolean>,
    all: List<HistoryRow>,
) {
    FilterItem(L("全部合集"), null, active == null) { filter.value = null; open.value = false }
    sutras.forEach { s ->
        FilterItem(s.name, all.count { it.sutra.id == s.id }, active == s.id) {
            filter.value = s.id; open.value = false
        }
    }
}
