/*
 * Draws one history entry as one slice of a grouped card in a lazy list: the entry comes from
 * items, while its place in rows picks the card shape and whether a divider sits above it. In edit
 * mode a tap toggles the entry's id in the shared selected set; otherwise a swipe deletes the
 * entry and a tap opens its lesson.
 */
package com.zenrodex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenrodex.HistoryRow

@Composable
fun HistoryItemContent(
    scope: LazyItemScope, index: Int, items: List<HistoryRow>, rows: List<HistoryRow>,
    editing: Boolean, selected: MutableState<Set<String>>,
    openLesson: (String, String, Double?) -> Unit,
) {
    val row = items[index]
    // Background and clip use the same shape so the fill and the clipped content match;
    // rows.first() and rows.last() throw if rows is empty.
    Column(
        Modifier.readable().fillMaxWidth().padding(horizontal = 20.dp)
            .background(Zy.raised, shape(row == rows.first(), row == rows.last()))
            .clip(shape(row == rows.first(), row == rows.last()))) {
        if (row != rows.first()) HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Zy.track)
        if (editing) {
            val chosen = row.entry.id in selected.value
            HistoryItem(row, Modifier.clickable {
                // Toggle this entry in the selection
                selected.value = if (chosen) selected.value - row.entry.id else selected.value + row.entry.id
            }.padding(horizontal = 16.dp), chosen)
        } else {
            SwipeToDelete({ deleteHistory(row.entry.id) }) {
                HistoryItem(row, Modifier.clickable { openLesson(row.item.sutra, row.item.date, row.entry.scroll) }.padding(horizontal = 16.dp))
            }
        }
    }
}
