/*
 * Callable that passes the row's entry id to History.remove as a one-element set.
 */
package com.zenrodex.ui

import com.zenrodex.History
import com.zenrodex.HistoryRow

/* 从历史中移除该条记录. */
private class HistoryRemoveAction(
    private val row: HistoryRow,
) : () -> Unit {
    override fun invoke() {
        History.remove(setOf(row.entry.id))
    }
}
