/*
 * Compose UI for audio playback, driven by the shared AppPlayer object: a compact floating bar for
 * the current lesson, a full-height modal sheet that hosts the detailed player, and two smaller
 * sheets for the sleep timer and play mode. Each composable reads AppPlayer's fields while
 * composing and calls its methods from click handlers. PlayerSheet holds the sheet-local state (a
 * pending seek position, which sub-sheet is open, a clock tick) and passes it down to
 * PlayerSheetContent. The helpers below draw cover art, selectable tiles and control buttons.
 */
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
    // Returns before emitting anything when nothing is loaded, so the bar takes no space at all.
    val current = AppPlayer.current ?: return
    // Fraction of the lesson played. For example, time 30 of duration 120 gives 0.25. A duration
    // of zero or less gives 0, which avoids dividing by zero.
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
            // The weighted inner row takes all width the buttons leave, and only this area opens
            // the full player. The buttons keep their own click handling.
            Row(
                Modifier
                    .weight(1f)
                    .clickable(onClick = open),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The colour index is the sutra's position in Library.sutras. When no id matches,
                // indexOfFirst returns -1, which is raised to 0 so CoverFill-style palette lookups
                // get a non-negative index.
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
                    // When an error is set, its text replaces the elapsed/total readout and is
                    // tinted with the accent colour instead of muted.
                    val detail = error ?: "${Format.clock(AppPlayer.time)} / ${Format.clock(AppPlayer.duration)}"
                    Text(detail, color = if (error == null) Zy.muted else Zy.accent, fontSize = 12.sp, maxLines = 1)
                }
            }
            // While loading, a spinner takes the place of the play/pause toggle, so it can't be
            // pressed mid-load.
            if (AppPlayer.loading) {
                CircularProgressIndicator(Modifier.size(22.dp), color = Zy.accent, strokeWidth = 2.dp)
            } else {
                IconButton(onClick = AppPlayer::toggle) { TogglePlayIcon() }
            }
            // The second button changes role. While playing it calls skip(15.0); when paused it
            // closes the player.
            if (AppPlayer.isPlaying) {
                IconButton(onClick = { AppPlayer.skip(15.0) }) { Skip15Icon() }
            } else {
                IconButton(onClick = AppPlayer::close) { CloseIcon() }
            }
        }
        // A thin progress line overlaid on the bottom edge of the card. fillMaxWidth(progress)
        // sizes it as that fraction of the width left after the horizontal padding.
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
    // With no current item, dismiss is scheduled from an effect rather than called during
    // composition, and no sheet is shown.
    val current = AppPlayer.current ?: run {
        LaunchedEffect(Unit) { dismiss() }
        return
    }
    // Holds the slider position while the user drags. Null means the display follows the player's
    // own time (see visibleTime).
    val seekProgress = remember { mutableStateOf<Float?>(null) }
    val sleepVisible = remember { mutableStateOf(false) }
    val playModeVisible = remember { mutableStateOf(false) }
    val timerNow = remember { mutableStateOf(System.currentTimeMillis()) }
    val sleepAt = AppPlayer.sleepAt
    // Ticks once a second while a sleep timer is set so the countdown stays current.
    LaunchedEffect(sleepAt) {
        // Re-reads AppPlayer.sleepAt on each pass rather than the captured key, so the loop ends
        // as soon as the timer is cleared. A new sleepAt value restarts the effect.
        while (AppPlayer.sleepAt != null) {
            timerNow.value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Floored at 1 so the slider range never collapses. For example, a duration of 0 becomes 1f.
    val duration = AppPlayer.duration.coerceAtLeast(1.0).toFloat()
    val visibleTime = seekProgress.value ?: AppPlayer.time.toFloat()
    // Skipping the partial state makes the sheet open fully expanded.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = state,
        shape = RectangleShape,
        containerColor = Zy.surface,
        dragHandle = null,
        contentWindowInsets = { PlayerSheetInsets() },
    ) {
        // The MutableState holders are passed whole, so the content can set the seek position, the
        // clock and the sub-sheet flags that this function reads.
        PlayerSheetContent(current, visibleTime, duration, openLesson, dismiss, seekProgress, timerNow, sleepVisible, playModeVisible)
    }
    // The sub-sheets are composed beside the main sheet and stay while their flag is true. Their
    // dismiss only resets the flag.
    if (sleepVisible.value) SleepSheet(dismiss = { sleepVisible.value = false })
    if (playModeVisible.value) PlayModeSheet(dismiss = { playModeVisible.value = false })
}

@Composable
internal fun CoverFill(sutra: String, index: Int) {
    val palette = listOf(Zy.accent, Zy.jing, Zy.kepan)
    // Takes the first character of the name, after dropping the two-character prefix when the name
    // starts with it. An empty name yields empty text.
    val char = (if (sutra.startsWith("佛说")) sutra.drop(2) else sutra).take(1)
    // The colour cycles through the three palette entries by index. For example, index 4 gives 4 %
    // 3 = 1, which is Zy.jing.
    Box(Modifier.fillMaxSize().shadow(16.dp, RoundedCornerShape(22.dp)).clip(RoundedCornerShape(22.dp)).background(palette[index % palette.size]), contentAlignment = Alignment.Center) {
        Text(char, color = Zy.bg, style = title(120.sp))
    }
}

@Composable
internal fun Tile(title: String, subtitle: String, selected: Boolean, modifier: Modifier, action: () -> Unit) {
    // Clip comes before background and clickable, so the fill and the ripple follow the rounded
    // corners. Padding comes after clickable, so the touch area includes it.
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
internal fun Control(icon: ImageVector, label: String, size: Int, enabled: Boolean = true, seconds: Boolean = false, onClick: () -> Unit) {
    IconButton(onClick, Modifier.size(52.dp), enabled) {
        // With seconds set, the icon is always tinted Zy.text. Otherwise a disabled icon is drawn
        // in muted colour at 40% alpha.
        if (seconds) SkipIcon(icon, label, size, Zy.text) else Icon(icon, label, Modifier.size(size.dp), if (enabled) Zy.text else Zy.muted.copy(alpha = .4f))
    }
}

@Composable
fun SkipIcon(icon: ImageVector, label: String, size: Int, tint: Color) {
    Box(contentAlignment = Alignment.Center) {
        Icon(icon, label, Modifier.size(size.dp), tint)
        // The label offset and font scale with the icon size. For example, size 30 gives 2.4dp top
        // padding and 8.4sp text.
        Text("15", Modifier.padding(top = (size * .08).dp), color = tint, fontSize = (size * .28).sp, fontWeight = FontWeight.Bold)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SleepSheet(dismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = dismiss, containerColor = Zy.bg) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(L("定时关闭"), color = Zy.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Options are laid out three per row. Values under 60 are shown as minutes and the
            // rest as hours: whole hours as an integer, others to one decimal, so 120 shows 2 and
            // 90 shows 1.5. No chip is marked selected. A click starts the timer with that row's
            // value and closes the sheet.
            AppPlayer.sleepOptions.chunked(3).forEach { row ->
                ChipRow(row.map { minutes -> (if (minutes < 60) L("{0} 分钟", minutes) else L("{0} 小时", if (minutes % 60 == 0) (minutes / 60).toString() else "%.1f".format(minutes / 60.0))) to false }) { index -> AppPlayer.sleep(row[index]); dismiss() }
            }
            // This chip is shown as selected while AppPlayer.sleepAfterLesson is true.
            ChipRow(listOf(L("播完本讲后停止") to AppPlayer.sleepAfterLesson)) { AppPlayer.sleepAtEndOfLesson(); dismiss() }
            // Cancels any sleep timer first, then closes the sheet.
            TextButton({ AppPlayer.cancelSleep(); dismiss() }, Modifier.fillMaxWidth()) { CancelSleepLabel() }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlayModeSheet(dismiss: () -> Unit) {
    // PlayModeOptions receives dismiss, so a choice made there can close this sheet.
    ModalBottomSheet(onDismissRequest = dismiss, containerColor = Zy.bg) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(L("播放模式"), color = Zy.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Card { PlayModeOptions(dismiss) }
        }
    }
}
