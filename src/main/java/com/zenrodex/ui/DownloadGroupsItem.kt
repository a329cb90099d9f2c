/*
 * Renders the downloads page as one lazy-list item: a title, an explanatory note, any download
 * error, the active queue, then one card per sutra group of saved records, and finally an
 * empty-state hint. It reads Downloads and Library directly while composing, so changes to their
 * state redraw the page. Taps on a record row are passed on through openLesson.
 */
package com.zenrodex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrodex.DownloadRecord
import com.zenrodex.Downloads
import com.zenrodex.Format
import com.zenrodex.L
import com.zenrodex.Library

import kotlin.Pair

@Composable
internal fun LazyItemScope.DownloadGroupsItem(
    groups: List<Pair<String, List<DownloadRecord>>>,
    openLesson: (String, String) -> Unit,
) {
    Column(
        modifier = Modifier.readable().fillMaxWidth().statusBarsPadding().padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PageTitle(L("已下载"))
        Card {
            Text(L("翻译、讲解文字会一起保存。下载页只显示讲解语言为简体中文的版本，避免缓存体积翻倍。"), color = zy.muted, fontSize = 13.sp)
        }
        // A local copy lets the null check smart-cast, so error can be passed to Text as a
        // non-null String.
        val error = Downloads.error
        if (error != null) Text(error, color = zy.accent, fontSize = 13.sp)
        if (Downloads.queue.isNotEmpty()) {
            SectionTitle(L("正在下载"))
            Card { for (item in Downloads.queue) DownloadQueueRow(item) }
        }
        // Groups are drawn in the order given. Each record list must be non-empty, because
        // rows.first() throws on an empty list.
        for ((sutraId, records) in groups) {
            // Records are sorted by lesson number, so records numbered 3, 1, 2 show as 1, 2, 3;
            // the header then takes the sutra name from the lowest-numbered record.
            val rows = records.sortedBy { it.item.number }
            Row(verticalAlignment = Alignment.Top) {
                SectionTitle(rows.first().item.sutraName)
                Spacer(Modifier.weight(1f))
                // The header summary shows the lesson count and the total of all record bytes,
                // formatted by Format.size.
                Text(
                    L("{0} 讲 · {1}", rows.size, Format.size(rows.sumOf { it.bytes })),
                    color = zy.muted,
                    fontSize = 12.sp,
                )
            }
            Card {
                rows.forEachIndexed { index, record ->
                    if (index > 0) HorizontalDivider(color = zy.track)
                    // The row is told whether the sutra is still found in the loaded Library; a
                    // null lookup marks it as absent.
                    DownloadRow(record = record, sutraInPlaylist = Library.sutra(sutraId) != null, openLesson = openLesson)
                }
            }
        }
        // This checks Downloads.records, not groups, so the hint appears only when nothing is
        // saved and nothing is queued.
        if (Downloads.records.isEmpty() && Downloads.queue.isEmpty()) {
            Text(L("还没有下载的讲次。在经典页点每一讲右边的下载按钮，离线时也能阅读和收听。"), color = zy.muted, fontSize = 13.sp)
        }
    }
}
