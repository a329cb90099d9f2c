package com.zenrodex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrodex.DownloadRecord
import com.zenrodex.Downloads
import com.zenrodex.Format
import com.zenrodex.L
import com.zenrodex.PlayItem

/// 已下载：队列、按经典分组的已存讲次、两个开关。
@Composable
fun DownloadsScreen(openLesson: (String, String) -> Unit) {
    // One group per sutra, in the order their first lesson was downloaded.
    val groups = Downloads.records.values.sortedBy { it.downloadedAt }.groupBy { it.item.sutra }.toList()
    LazyColumn(Modifier.fillMaxSize().background(zy.bg), horizontalAlignment = Alignment.CenterHorizontally) {
        item { DownloadGroupsItem(groups, openLesson) }
        item {
            Column(Modifier.readable().fillMaxWidth().padding(horizontal = 20.dp)) {
                Card(`ComposableSingletons$ScreensKt`.`lambda$-9377533`)
            }
        }
        item(content = `ComposableSingletons$ScreensKt`.`lambda$1587434162`)
    }
}

/** A downloaded lesson; it opens only while its sutra is still in the catalog. */
@Composable
fun DownloadRow(record: DownloadRecord, sutraInPlaylist: Boolean, openLesson: (String, String) -> Unit) {
    val item = record.item
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(
            Modifier.weight(1f).clickable(enabled = sutraInPlaylist) { openLesson(item.sutra, item.date) }.padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(item.title, color = zy.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val parts = listOfNotNull(L("第{0}讲", Format.chineseNumber(item.number)), Format.size(record.bytes),
                if (sutraInPlaylist) null else L("已下架"))
            Text(parts.joinToString(" · "), color = zy.muted, fontSize = 12.sp)
        }
        IconButton({ Downloads.remove(item) }, content = `ComposableSingletons$ScreensKt`.`lambda$-507132730`)
    }
}

/** A queued lesson with its progress; cancel drops it. */
@Composable
fun DownloadQueueRow(item: PlayItem) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(item.title, color = zy.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            LinearProgressIndicator({ Downloads.progress[item.id] ?: 0f }, Modifier.fillMaxWidth(), color = zy.accent, trackColor = zy.track)
        }
        IconButton({ Downloads.cancel(item) }) { CloseIcon() }
    }
}
