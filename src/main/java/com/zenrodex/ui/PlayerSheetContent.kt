/*
 * Renders the expanded player page inside the caller's column: top bar, square cover, title, seek
 * slider with time labels, optional error, transport controls and a bottom row of setting tiles.
 * Most live playback state (rate, loading, sleep timer, mode, neighbour items) is read directly
 * from AppPlayer, while the caller supplies the item, position t, length d and four MutableState
 * holders. Slider drags only write into dragging, and the seek happens once on release. The sleep
 * and mode tiles only raise showSleep or showMode, and the sleep countdown is recomputed from
 * now.value, so it moves only when the caller updates now.
 */
package com.zenrodex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrodex.AppPlayer
import com.zenrodex.Format
import com.zenrodex.L
import com.zenrodex.Library
import com.zenrodex.PlayItem
import com.zenrodex.PlayMode

// 展开播放页的内容：顶栏、封面、标题、进度、控制与底部设置。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.PlayerSheetContent(
    item: PlayItem, t: Float, d: Float,
    openLesson: (sutra: String, date: String) -> Unit,
    dismiss: () -> Unit,
    dragging: MutableState<Float?>,
    now: MutableState<Long>,
    showSleep: MutableState<Boolean>,
    showMode: MutableState<Boolean>,
) {
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 28.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // —— 顶栏：收起 · 当前课集 · 打开课文 ——
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(dismiss) { Icon(ZyIcons.chevronDown, L("收起"), tint = Zy.text) }
            Text(L("第{0}讲", Format.chineseNumber(item.number)), Modifier.weight(1f), color = Zy.muted,
                fontSize = 13.sp, textAlign = TextAlign.Center)
            // dismiss runs before openLesson, so the sheet is asked to collapse first and the
            // lesson is then opened with the current item's sutra and date.
            IconButton({ dismiss(); openLesson(item.sutra, item.date) }) { Icon(ZyIcons.article, L("打开课文"), tint = Zy.text) }
        }

        // —— 封面 ——
        Box(Modifier.padding(top = 16.dp).widthIn(max = 320.dp).fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.TopStart) {
            // indexOfFirst gives -1 when the sutra id is not in Library.sutras, and
            // coerceAtLeast(0) turns that into 0, so an unknown sutra is drawn with the first
            // sutra's index; a sutra found third in the list gets 2.
            CoverFill(item.sutraName,
                Library.sutras.indexOfFirst { it.id == item.sutra }.coerceAtLeast(0))
        }

        // —— 标题信息 ——
        Column(Modifier.fillMaxWidth().padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(item.title, color = Zy.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("${item.sutraName} · ${Format.shortDate(item.date)}", color = Zy.muted, fontSize = 14.sp)
        }

        // —— 进度条：拖动时只记录位置，松手后再跳转 ——
        val sliderPos = t.coerceIn(0f, d)
        // The slider value is t clamped into 0..d to stay inside valueRange, so t = 130 with d =
        // 120 shows 120.
        Slider(
            value = sliderPos,
            onValueChange = { v -> dragging.value = v },
            modifier = Modifier.padding(top = 12.dp),
            onValueChangeFinished = { dragging.value?.let { AppPlayer.seek(it.toDouble()) }; dragging.value = null },
            thumb = { Box(Modifier.size(14.dp).clip(CircleShape).background(Zy.accent)) },
            track = { SliderDefaults.Track(sliderState = it) },
            valueRange = 0f..d,
        )
        Row(Modifier.fillMaxWidth()) {
            Text(Format.clock(t.toDouble()), color = Zy.muted, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // Remaining time uses AppPlayer.duration rather than d, so with duration 600 and t 150
            // the label is "-" plus clock(450.0).
            Text("-" + Format.clock(AppPlayer.duration - t), color = Zy.muted, fontSize = 12.sp)
        }
        // The error line appears only while AppPlayer.error is non-null.
        AppPlayer.error?.let { Text(it, Modifier.padding(top = 8.dp), color = Zy.accent, fontSize = 13.sp) }

        // —— 控制 ——
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // Previous and next are disabled whenever AppPlayer reports no neighbouring item in
            // that direction.
            Control(ZyIcons.previous, L("上一讲"), 26, enabled = AppPlayer.previousItem != null) { AppPlayer.playPrevious() }
            Control(ZyIcons.back15, L("快退 15 秒"), 34, true, true) { AppPlayer.skip(-15.0) }
            Box(
                Modifier.size(76.dp).clip(CircleShape).background(Zy.accent).clickable { AppPlayer.toggle() },
                contentAlignment = Alignment.Center,
            ) {
                // While loading, the spinner replaces the play/pause icon whatever isPlaying says;
                // the circle still toggles on tap.
                if (AppPlayer.loading) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = Zy.accentContrast)
                } else {
                    Icon(if (AppPlayer.isPlaying) ZyIcons.pause else ZyIcons.play,
                        if (AppPlayer.isPlaying) L("暂停") else L("播放"),
                        tint = Zy.accentContrast, modifier = Modifier.size(34.dp))
                }
            }
            Control(ZyIcons.fwd15, L("快进 15 秒"), 34, true, true) { AppPlayer.skip(15.0) }
            Control(ZyIcons.next, L("下一讲"), 26, enabled = AppPlayer.nextItem != null) { AppPlayer.playNext() }
        }

        // This weighted spacer takes all leftover height, pushing the tile row to the bottom of
        // the page.
        Spacer(Modifier.weight(1f))

        // —— 底部：倍速 / 定时 / 播放模式 ——
        Row(Modifier.fillMaxWidth().padding(top = 28.dp, bottom = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Tapping the rate tile moves to the next entry in rates and wraps around: with rates
            // [0.75, 1, 1.25, 1.5] and rate 1.5, i is 3 and (3 + 1) % 4 picks 0.75. A rate missing
            // from the list gives i = -1, which selects index 0. The tile is highlighted whenever
            // the rate is not 1.
            val i = AppPlayer.rates.indexOf(AppPlayer.rate)
            Tile(rateText(AppPlayer.rate), L("倍速"), AppPlayer.rate != 1f, Modifier.weight(1f)) {
                AppPlayer.changeRate(AppPlayer.rates[(i + 1) % AppPlayer.rates.size])
            }
            Tile(
                when {
                    // Stop-after-lesson wins over a clock timer; otherwise the millisecond gap to
                    // sleepAt becomes seconds, so a gap of 90000 shows clock(90.0).
                    AppPlayer.sleepAfterLesson -> L("本讲")
                    AppPlayer.sleepAt != null -> Format.clock((AppPlayer.sleepAt!! - now.value) / 1000.0)
                    else -> L("关")
                },
                L("定时关闭"), AppPlayer.sleepAt != null || AppPlayer.sleepAfterLesson,
                Modifier.weight(1f),
            ) { showSleep.value = true }
            // The mode tile is highlighted for any mode other than STOP, and tapping it only sets
            // showMode.
            Tile(AppPlayer.playMode.label, L("播放模式"), AppPlayer.playMode != PlayMode.STOP, Modifier.weight(1f)) { showMode.value = true }
        }
    }
}
