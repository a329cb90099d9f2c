/*
 * Lists up to six recent history entries with dividers between them, each opening its lesson on
 * tap, then a full-width row that shows the total count and opens the full history.
 */
package com.zenrodex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrodex.HistoryRow
import com.zenrodex.L

@Composable
fun MeScreenRecentContent(recent: List<HistoryRow>, openHistory: () -> Unit, openLesson: (String, String, Double?) -> Unit) {
    recent.take(6).forEachIndexed { i, r ->
        if (i > 0) HorizontalDivider(color = Zy.track)
        HistoryItem(r, Modifier.clickable { openLesson(r.item.sutra, r.item.date, r.entry.scroll) })
    }
    HorizontalDivider(color = Zy.track)
    Row(Modifier.fillMaxWidth().clickable(onClick = openHistory).padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The count is recent.size, the whole list, not just the rows shown; for example, 10
        // entries show six rows and a count of 10.
        Text(L("全部 {0} 条", recent.size), Modifier.weight(1f), color = Zy.kepan, fontSize = 16.sp)
        Icon(ZyIcons.chevronRight, null, Modifier.size(20.dp), tint = Zy.muted)
    }
}
