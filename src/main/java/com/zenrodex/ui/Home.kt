package com.zenrodex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrodex.Downloads
import com.zenrodex.Format
import com.zenrodex.L
import com.zenrodex.Library
import com.zenrodex.PlayItem
import com.zenrodex.Progress
import com.zenrodex.Settings
import kotlinx.coroutines.launch

/// 首页：目录里的经典，每部带最新一讲。
@Composable
fun HomeScreen(onPickSutra: (String) -> Unit, onOpenLesson: (String, String) -> Unit) {
    val scope = rememberCoroutineScope()
    val sutras = Library.sutras
    val error = Library.error
    LazyColumn(Modifier.fillMaxSize().background(zy.bg), horizontalAlignment = Alignment.CenterHorizontally) {
        item { Box(Modifier.readable().statusBarsPadding()) { PageTitle(L("首页")) } }
        // The error shows above a catalog kept from an earlier load, and alone when there is none.
        if (error != null) item { ErrorBox(error) { scope.launch { loadLibraryFromHome() } } }
        else if (Library.loading && sutras.isEmpty()) item { CircularProgressIndicator(Modifier.padding(32.dp), color = zy.accent) }
        itemsIndexed(sutras, key = { _, s -> s.id }) { index, s ->
            Column(
                Modifier.readable().fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(14.dp)).background(zy.surface),
            ) {
                Row(
                    Modifier.fillMaxWidth().clickable { onPickSutra(s.id) }.padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    Cover(s.name, index, 56, 12)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(s.name, color = zy.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        s.subtitle?.let { Text(it, color = zy.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        Text(L("{0} 讲 · {1}", s.lessons.size, if (s.ongoing) L("连载中") else L("已完结")), color = zy.muted, fontSize = 12.sp)
                    }
                }
                s.playItems.lastOrNull()?.let { newest ->
                    RowDivider()
                    LessonRow(newest, Modifier.fillMaxWidth().clickable { onOpenLesson(newest.sutra, newest.date) }.padding(horizontal = 16.dp))
                }
            }
        }
        item(content = `ComposableSingletons$ScreensKt`.`lambda$1587434162`)
    }
}

/// 经典页：简介与各讲，默认最新在前。
@Composable
fun SutraScreen(sutraId: String, openLesson: (String, String) -> Unit, back: () -> Unit) {
    val sutra = Library.sutra(sutraId)
    val all = sutra?.playItems.orEmpty()
    val lessons = if (Settings.lessonsAscending) all else all.reversed()
    Column(Modifier.fillMaxSize().background(zy.bg), horizontalAlignment = Alignment.CenterHorizontally) {
        TopBar(back, sutra?.name.orEmpty()) {
            val pending = all.filter { !Downloads.isDownloaded(it) }
            if (all.isNotEmpty()) IconButton({ Downloads.download(pending) }) { SutraDownloadIcon(pending) }
        }
        if (sutra == null) {
            Text(L("这部经典不在目录里"), Modifier.padding(24.dp), color = zy.muted)
            return@Column
        }
        val content = SutraItemContent(lessons, openLesson)
        LazyColumn(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            item {
                Column(Modifier.readable().fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(sutra.name, color = zy.text, style = title(24.sp))
                    sutra.subtitle?.let { Text(it, color = zy.muted, fontSize = 14.sp) }
                    sutra.intro?.let { Text(it, color = zy.text, fontSize = 15.sp) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(L("共 {0} 讲", all.size), Modifier.weight(1f), color = zy.muted, fontSize = 13.sp)
                        TextButton({ Settings.toggleLessonOrder() }) {
                            Text(if (Settings.lessonsAscending) L("正序") else L("倒序"), color = zy.accent)
                        }
                    }
                }
            }
            items(lessons.size, SutraItemKey({ it.id }, lessons), SutraItemContentType({ "lesson" }, lessons)) { index ->
                content(this, index)
            }
            item(content = `ComposableSingletons$ScreensKt`.`lambda$1587434162`)
        }
    }
}

/** One lesson: its title, then number, date and audio length. */
@Composable
fun LessonRow(item: PlayItem, modifier: Modifier = Modifier) {
    Column(modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(item.title, color = zy.text, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        val parts = listOfNotNull(
            L("第{0}讲", Format.chineseNumber(item.number)),
            Format.shortDate(item.date),
            if (item.hasAudio) Format.clock(item.duration.toDouble()) else null,
            if (Progress.finished(item)) L("已听完") else null,
        )
        Text(parts.joinToString(" · "), color = zy.muted, fontSize = 12.sp)
    }
}

/** Download, progress with cancel while queued, or remove once downloaded. */
@Composable
fun DownloadButton(item: PlayItem) {
    when {
        Downloads.isDownloaded(item) -> IconButton({ Downloads.remove(item) }) {
            Icon(ZyIcons.done, L("删除下载"), tint = zy.accent)
        }
        item in Downloads.queue -> IconButton({ Downloads.cancel(item) }) {
            CircularProgressIndicator({ Downloads.progress[item.id] ?: 0f }, Modifier.size(22.dp), color = zy.accent, strokeWidth = 2.dp, trackColor = zy.track)
            Icon(ZyIcons.close, L("取消下载"), Modifier.size(12.dp), tint = zy.muted)
        }
        else -> IconButton({ Downloads.download(listOf(item)) }) {
            Icon(ZyIcons.downloadOutline, L("下载"), tint = zy.muted)
        }
    }
}
