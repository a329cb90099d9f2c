/*
 * Shows one history row on a raised background, and opening its lesson when tapped.
 */
package com.zenrodex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrodex.HistoryRow

@Composable
private fun HistoryRowItem(row: HistoryRow, openLesson: (String, String, Double?) -> Unit) {
    // Keyed on openLesson and row, so a new row or a new callback rebuilds the lambda. A null
    // scroll is passed on unchanged as the Double?.
    val onClick = remember(openLesson, row) {
        // 跳到该书该日并回到上次浏览位置.
        { openLesson(row.item.sutra, row.item.date, row.entry.scroll) }
    }
    HistoryItem(
        row,
        Modifier.background(zy.raised).clickable(onClick = onClick).padding(horizontal = 16.dp),
    )
}
