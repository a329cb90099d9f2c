package com.zenrodex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrodex.AppPlayer
import com.zenrodex.Format
import com.zenrodex.L
import com.zenrodex.Library
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

@Composable
fun MiniPlayer(open: () -> Unit) {
    // The mini player draws nothing when no track is loaded.
    val current = AppPlayer.current ?: return
    // Fraction of the track played, e.g. time 30 and duration 120 give 0.25. A zero or unknown
    // duration shows an empty bar instead of dividing by zero.
    val progress = if (AppPlayer.duration > 0) (AppPlayer.time / AppPlayer.duration).toFloat() else 0f
    Box(
        Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .shadow(10.dp, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(Zy.raised),
    ) {
        Row(
            Modifier
                .height(60.dp)
                .padding(start = 10.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                Modifier
                    .weight(1f)
                    .clickable(onClick = open),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // indexOfFirst gives -1 when the sutra is not in the library. Clamping to 0 falls
                // back to the first cover colour and keeps the index non-negative for the palette
                // lookup.
                Cover(
                    current.sutraName,
                    Library.sutras.indexOfFirst { it.id == current.sutra }.coerceAtLeast(0),
                    40,
                    8,
                )
                Column {
                    Text(
                        current.title,
                        color = Zy.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    val error = AppPlayer.error
                    // An error message replaces the time line and is drawn in the accent colour.
                    val detail = error ?: "${Format.clock(AppPlayer.time)} / ${Format.clock(AppPlayer.duration)}"
                    Text(detail, color = if (error == null) Zy.muted else Zy.accent, fontSize = 12.sp, maxLines = 1)
                }
            }
            // While loading, a spinner replaces the play/pause button, so toggle cannot be tapped.
            if (AppPlayer.loading) {
                CircularProgressIndicator(Modifier.size(22.dp), color = Zy.accent, strokeWidth = 2.dp)
            } else {
                IconButton(onClick = AppPlayer::toggle) { TogglePlayIcon() }
            }
            // While playing, the second slot skips forward 15 seconds. Otherwise it closes the
            // player.
            if (AppPlayer.isPlaying()) {
                IconButton(onClick = { AppPlayer.skip(15.0) }) { Skip15Icon() }
            } else {
                IconButton(onClick = AppPlayer::close) { CloseIcon() }
            }
        }
        // A 2 dp progress line along the bottom edge. Its width is the played fraction of the
        // space left after padding.
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 16.dp)
                .fillMaxWidth(progress)
                .height(2.dp)
                .background(Zy.accent),
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerSheet(dismiss: () -> Unit, openLesson: (String, String) -> Unit) {
    // With no current track the sheet asks to be dismissed from an effect, not directly during
    // composition, and draws nothing meanwhile.
    val current = AppPlayer.current ?: run {
        LaunchedEffect(Unit) { dismiss() }
        return
    }
    // Holds the slider position while the user drags. Null means the slider follows the player's
    // own time.
    var seekProgress by remember { mutableStateOf<Float?>(null) }
    var sleepVisible by remember { mutableStateOf(false) }
    var playModeVisible by remember { mutableStateOf(false) }
    var timerNow by remember { mutableStateOf(System.currentTimeMillis()) }
    val sleepAt = AppPlayer.sleepAt
    // Ticks once a second while a sleep timer is set so the countdown stays current.
    LaunchedEffect(sleepAt) {
        while (AppPlayer.sleepAt != null) {
            timerNow = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // A floor of one second keeps valueRange 0..duration non-empty while the duration is still
    // zero or unknown. The slider value is clamped into that range.
    val duration = AppPlayer.duration.coerceAtLeast(1.0).toFloat()
    val visibleTime = seekProgress ?: AppPlayer.time.toFloat()
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = state,
        shape = RectangleShape,
        containerColor = Zy.surface,
        dragHandle = null,
        contentWindowInsets = { sheetWindowInsets() },
    ) {
        val index = Library.sutras.indexOfFirst { it.id == current.sutra }.coerceAtLeast(0)
        Column(
            Modifier
                .fillMaxSize()
                .then(if (sheetIsWideAdaptive()) Modifier.widthIn(max = 720.dp).align(Alignment.CenterHorizontally) else Modifier)
        ) {
            Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                Text(Library.sutraTitle(current.sutra), color = Zy.text, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = dismiss) { CloseIcon() }
            }
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The side-by-side layout is used only when the sheet is landscape-shaped and
                // wider than 540 dp.
                val wide = maxWidth > maxHeight && maxWidth > 540.dp
                val panel: @Composable () -> Unit = {
                    Column(Modifier.fillMaxWidth()) {
                        Slider(
                            value = visibleTime.coerceIn(0f, duration),
                            onValueChange = { seekProgress = it },
                            onValueChangeFinished = {
                                seekProgress?.let { AppPlayer.seek(it.toDouble()) }
                                seekProgress = null
                            },
                            valueRange = 0f..duration,
                            colors = SliderDefaults.colors(thumbColor = Zy.accent, activeTrackColor = Zy.accent, inactiveTrackColor = Zy.line),
                        )
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                            Text(Format.clock(visibleTime.toDouble()), color = Zy.muted, fontSize = 11.sp)
                            Text(Format.clock(duration.toDouble()), color = Zy.muted, fontSize = 11.sp)
                        }
                        if (wide) {
                            // The button size is a sixth of the width, held between 40 and 58 dp.
                            // The play button is 1.4 times that plus 8 dp, capped at 82. For
                            // example, 300 dp of width gives 50 dp buttons and a 78 dp play
                            // button.
                            val buttonSize = minOf(58.dp, maxOf(40.dp, maxWidth / 6))
                            val playSize = minOf(82.dp, buttonSize * 1.4f + 8.dp)
                            Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
                                Control(Icons.Default.SkipPrevious, Prev, buttonSize.value.roundToInt(), AppPlayer.canSkipSutra(-1), onClick = { AppPlayer.skipSutra(-1) })
                                Control(Icons.Default.Replay, Back15, buttonSize.value.roundToInt(), true, seconds = true, onClick = { AppPlayer.skip(-15.0) })
                                Box(Modifier.size(playSize).shadow(14.dp, CircleShape).clip(CircleShape).background(Zy.jing).clickable { AppPlayer.toggle() }, contentAlignment = Alignment.Center) {
                                    if (AppPlayer.loading) CircularProgressIndicator(Modifier.size(playSize * 0.37f), color = Zy.bg, strokeWidth = 3.dp)
                                    else if (AppPlayer.isPlaying()) Icon(Icons.Default.Pause, Pause, Modifier.size(playSize * 0.54f), Zy.bg)
                                    else Icon(Icons.Default.PlayArrow, Play, Modifier.size(playSize * 0.54f), Zy.bg)
                                }
                                Control(Icons.Default.Refresh, Next15, buttonSize.value.roundToInt(), true, seconds = true, onClick = { AppPlayer.skip(15.0) })
                                Control(Icons.Default.SkipNext, Next, buttonSize.value.roundToInt(), AppPlayer.canSkipSutra(1), onClick = { AppPlayer.skipSutra(1) })
                            }
                        } else {
                            Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
                                Control(Icons.Default.SkipPrevious, Prev, 34, AppPlayer.canSkipSutra(-1), onClick = { AppPlayer.skipSutra(-1) })
                                Control(Icons.Default.Replay, Back15, 34, true, seconds = true, onClick = { AppPlayer.skip(-15.0) })
                                Box(Modifier.size(70.dp).shadow(14.dp, CircleShape).clip(CircleShape).background(Zy.jing).clickable { AppPlayer.toggle() }, contentAlignment = Alignment.Center) {
                                    if (AppPlayer.loading) CircularProgressIndicator(Modifier.size(28.dp), color = Zy.bg, strokeWidth = 3.dp)
                                    else if (AppPlayer.isPlaying()) Icon(Icons.Default.Pause, Pause, Modifier.size(38.dp), Zy.bg)
                                    else Icon(Icons.Default.PlayArrow, Play, Modifier.size(38.dp), Zy.bg)
                                }
                                Control(Icons.Default.Refresh, Next15, 34, true, seconds = true, onClick = { AppPlayer.skip(15.0) })
                                Control(Icons.Default.SkipNext, Next, 34, AppPlayer.canSkipSutra(1), onClick = { AppPlayer.skipSutra(1) })
                            }
                        }
                        Spacer(Modifier.height(18.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The order of these labels must match the positions in onClick: 0
                            // speed, 1 repeat, 2 sleep timer, 3 play mode. The countdown rounds
                            // up, so 1 500 ms left shows as 2 seconds, and a passed deadline shows
                            // 0. Speed steps to the next option and wraps at the end. An unlisted
                            // speed is treated as index 3.
                            listOf(
                                I.speed(AppPlayer.speed),
                                if (AppPlayer.repeatMode == "repeat") LoopOne else LoopAll,
                                AppPlayer.sleepAt?.let { L("{0} 后关闭", Format.countdown(kotlin.math.ceil((it - timerNow).coerceAtLeast(0L) / 1_000.0).toLong())) } ?: TimerOff,
                                AppPlayer.playMode.label(),
                            ).forEachIndexed { position, label ->
                                FilledTonalButton(
                                    onClick = { when (position) { 0 -> { var i = AppPlayer.speedOptions.indexOf(AppPlayer.speed); if (i < 0) i = 3; AppPlayer.setSpeed(AppPlayer.speedOptions[(i + 1) % AppPlayer.speedOptions.size]) }; 1 -> AppPlayer.cycleRepeat(); 2 -> sleepVisible = true; else -> playModeVisible = true } },
                                    modifier = Modifier.weight(1f),
                                ) { Text(label, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                            }
                        }
                    }
                }
                when {
                    // An unavailable source replaces both layouts, so no controls are shown for
                    // it.
                    AppPlayer.unavailable -> SourceUnavailableState(UnavailableSlideHeight)
                    // Both playing layouts are wrapped in KeepScreenOn while this sheet is
                    // showing.
                    wide -> KeepScreenOn {
                        Row(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 16.dp), Arrangement.spacedBy(32.dp)) {
                            Column(
                                Modifier.weight(1f),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                            ) {
                                // The cover takes half the width or 48% of the height, whichever
                                // is smaller, so it fits in landscape.
                                Box(Modifier.size(minOf(maxWidth / 2, maxHeight * 0.48f))) { CoverFill(current.sutraName, index) }
                                Text(current.title, color = Zy.text, style = title(30.sp), textAlign = TextAlign.Center)
                                Text(Library.speakerTitle(current.sutra, current.speaker), color = Zy.muted, textAlign = TextAlign.Center)
                            }
                            Column(Modifier.widthIn(max = 600.dp).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
                                panel()
                                Spacer(Modifier.height(14.dp))
                                // The sheet is dismissed before the lesson is opened. Sutra and
                                // speaker come from the track captured when the sheet was
                                // composed.
                                OutlinedButton(onClick = {
                                    dismiss()
                                    openLesson(current.sutra, current.speaker)
                                }, modifier = Modifier.fillMaxWidth()) { Text(L("打开这节课")) }
                            }
                        }
                    }
                    else -> KeepScreenOn {
                        Column(Modifier.padding(horizontal = 26.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The cover is 86% of the width, capped at 360 dp before scaling. For
                            // example, a 400 dp width gives about 310 dp.
                            Box(Modifier.size(minOf(maxWidth, 360.dp) * 0.86f)) { CoverFill(current.sutraName, index) }
                            Spacer(Modifier.height(14.dp))
                            Text(current.title, color = Zy.text, style = title(30.sp), textAlign = TextAlign.Center)
                            Spacer(Modifier.height(6.dp))
                            Text(Library.speakerTitle(current.sutra, current.speaker), color = Zy.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
                            Spacer(Modifier.height(16.dp))
                            panel()
                            Spacer(Modifier.height(16.dp))
                            OutlinedButton(onClick = {
                                dismiss()
                                openLesson(current.sutra, current.speaker)
                            }) { Text(L("打开这节课")) }
                        }
                    }
                }
            }
        }
    }
    // The sleep and play-mode sheets are opened by flags local to this sheet, and are closed only
    // by clearing those flags.
    if (sleepVisible) SleepSheet(dismiss = { sleepVisible = false })
    if (playModeVisible) PlayModeSheet(dismiss = { playModeVisible = false })
}

@Composable
private fun CoverFill(sutra: String, index: Int) {
    val palette = listOf(Zy.accent, Zy.jing, Zy.kepan)
    // A two-character "佛说" prefix is dropped, so the cover shows the first character of the rest
    // of the name.
    val char = (if (sutra.startsWith("佛说")) sutra.drop(2) else sutra).take(1)
    // Colours cycle through the palette by index. A negative index would fail here, which is why
    // callers clamp it to 0.
    Box(Modifier.fillMaxSize().shadow(16.dp, RoundedCornerShape(22.dp)).clip(RoundedCornerShape(22.dp)).background(palette[index % palette.size]), contentAlignment = Alignment.Center) {
        Text(char, color = Zy.bg, style = title(120.sp))
    }
}

@Composable
private fun Tile(title: String, subtitle: String, selected: Boolean, modifier: Modifier, action: () -> Unit) {
    Column(
        modifier.heightIn(min = 56.dp).clip(RoundedCornerShape(14.dp)).background(Zy.bg).clickable(onClick = action).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, color = if (selected) Zy.accent else Zy.text, fontWeight = FontWeight.Bold)
        Text(subtitle, color = Zy.muted, fontSize = 11.sp)
    }
}

@Composable
private fun Control(icon: ImageVector, label: String, size: Int, enabled: Boolean = true, seconds: Boolean = false, onClick: () -> Unit) {
    IconButton(onClick, Modifier.size(52.dp), enabled) {
        // Icons with a "15" label keep the full text tint even when disabled. Only plain icons are
        // dimmed.
        if (seconds) SkipIcon(icon, label, size, Zy.text) else Icon(icon, label, Modifier.size(size.dp), if (enabled) Zy.text else Zy.muted.copy(alpha = .4f))
    }
}

@Composable
fun SkipIcon(icon: ImageVector, label: String, size: Int, tint: Color) {
    Box(contentAlignment = Alignment.Center) {
        Icon(icon, label, Modifier.size(size.dp), tint)
        // The label scales with the icon. At size 34 it sits 2.72 dp lower and is 9.52 sp.
        Text("15", Modifier.padding(top = (size * .08).dp), color = tint, fontSize = (size * .28).sp, fontWeight = FontWeight.Bold)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SleepSheet(dismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = dismiss, containerColor = Zy.bg) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(L("定时关闭"), color = Zy.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Options are in minutes, shown three per row. Values under 60 are shown in minutes,
            // whole hours without a decimal, and the rest to one decimal, e.g. 90 becomes "1.5".
            // None is marked selected. Tapping sets the timer and closes this sheet.
            AppPlayer.sleepOptions.chunked(3).forEach { row ->
                ChipRow(row.map { minutes -> (if (minutes < 60) L("{0} 分钟", minutes) else L("{0} 小时", if (minutes % 60 == 0) (minutes / 60).toString() else "%.1f".format(minutes / 60.0))) to false }) { index -> AppPlayer.sleep(row[index]); dismiss() }
            }
            // This chip is highlighted while stop-after-lesson is active.
            ChipRow(listOf(L("播完本讲后停止") to AppPlayer.sleepAfterLesson)) { AppPlayer.sleepAtEndOfLesson(); dismiss() }
            TextButton({ AppPlayer.cancelSleep(); dismiss() }, Modifier.fillMaxWidth()) { CancelSleepLabel() }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlayModeSheet(dismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = dismiss, containerColor = Zy.bg) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(L("播放模式"), color = Zy.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Card { PlayModeOptions(dismiss) }
        }
    }
}
