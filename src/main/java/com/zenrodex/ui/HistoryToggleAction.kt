/*
 * Flips one row's entry id in the shared selection. When on is true it removes the id, otherwise
 * it adds it, assigning a new set each time.
 */
package com.zenrodex.ui

import androidx.compose.runtime.MutableState
import com.zenrodex.HistoryRow

/* 加入/移出多选集合. */
private class HistoryToggleAction(
    private val on: Boolean,
    private val row: HistoryRow,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selected.value =
            if (on) selected.value - row.entry.id
            else selected.value + row.entry.id
    }
}
