/*
 * Builds the "me" tab, the settings list and the browsing-history screen in Jetpack Compose, plus
 * small shared pieces: a row shape, a swipe-to-delete wrapper and a filter menu item. The screens
 * read their data from shared objects such as History, Library, Member, Settings, AppPlayer and
 * Downloads during composition. They navigate by passing route strings such as "me/login" to an
 * open callback. History.visible(Library.sutras) feeds both MeScreen and HistoryScreen.
 * HistoryScreen narrows that list by an optional sutra filter, splits it into History.groups by
 * time, and changes history only through History.remove and History.clear.
 */
package com.zenrodex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrodex.AppPlayer
import com.zenrodex.BuildConfigInfo
import com.zenrodex.Downloads
import com.zenrodex.FontLevel
import com.zenrodex.Format
import com.zenrodex.History
import com.zenrodex.HistoryRow
import com.zenrodex.Library
import com.zenrodex.Member
import com.zenrodex.Settings
import com.zenrodex.L
import kotlin.text.substringBefore

/**
 * A getter rather than a stored value, so the expression is evaluated again on every read instead
 * of once when the file loads.
 */
internal val EMPTY_TEXT: String get() = L("还没有浏览记录。打开课程或收听音频后会显示在这里。")

/// 我的：登录入口、设置与浏览记录。
@Composable
fun MeScreen(openLesson: (id: String, lid: String, pos: Double?) -> Unit, openHistory: () -> Unit, open: (String) -> Unit) {
    // Evaluated again on every recomposition; whether the list is empty decides between the
    // placeholder branch and the list branch below.
    val records = History.visible(Library.sutras)
    Column(Modifier.fillMaxSize().background(Zy.bg), horizontalAlignment = Alignment.CenterHorizontally) {
        // The CenterEnd alignment puts the gear button at the end of the bar, and the text button
        // below overrides it with CenterStart.
        Box(Modifier.readable().fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp), contentAlignment = Alignment.CenterEnd) {
            PageTitle(L("我的"))
            if (Member.loggedIn) {
                TextButton({ open("me/login") }, Modifier.align(Alignment.CenterStart)) { Text(L("登录"), color = Zy.accent) }
            }
            IconButton({ open("me/settings") }) { Icon(ZyIcons.gear, L("设置"), tint = Zy.text) }
        }
        if (!Member.loggedIn) Column(Modifier.readable().fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Button({ open("me/login") }, Modifier.fillMaxWidth().heightIn(min = 58.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Zy.accent, contentColor = Zy.accentContrast)) {
                Text(L("登录 / 注册"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(L("用手机号和验证码登录"), color = Zy.muted, fontSize = 15.sp)
        }
        // weight(1f) lets this column take the height left over in the outer column, so the two
        // lines and the button sit vertically centred in that space.
        if (records.isEmpty()) {
            Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(L("还没有浏览记录"), color = Zy.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(L("打开一讲或开始收听，就会记在这里"), color = Zy.muted, fontSize = 13.sp)
                OutlinedButton({ open("home") }, Modifier.padding(top = 8.dp), border = BorderStroke(1.dp, Zy.accent)) { Text(L("去听法"), color = Zy.accent) }
            }
        } else {
            // The whole recent section is a single lazy item; MeScreenRecentContent receives the
            // full record list and both callbacks.
            LazyColumn(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                item {
                    Column(Modifier.readable().fillMaxWidth().padding(horizontal = 20.dp)) {
                        // The entire header row is clickable and opens the full history screen,
                        // not just the title text.
                        Row(Modifier.fillMaxWidth().clickable { openHistory() }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(L("浏览记录"), Modifier.weight(1f), color = Zy.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        }
                        MeScreenRecentContent(records, openHistory, openLesson)
                    }
                }
            }
        }
    }
}

/// 设置列表。
@Composable
fun SettingsScreen(open: (String) -> Unit, back: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Zy.bg), horizontalAlignment = Alignment.CenterHorizontally) {
        TopBar(back, L("设置"))
        Column(Modifier.readable().fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
            Card {
                // Settings.theme must equal the first element of some pair in Settings.themes,
                // because first with a predicate throws when nothing matches; that pair's second
                // element is shown as the row value.
                SettingRow(ZyIcons.contrast, L("外观"), Settings.themes.first { it.first == Settings.theme }.second, { open("me/appearance") })
                RowDivider()
                SettingRow(null, L("字体大小"), FontLevel.name(Settings.fontScale), { open("me/font") })
                RowDivider()
                SettingRow(ZyIcons.playCircle, L("播放"), "${rateText(AppPlayer.rate)} · ${AppPlayer.playMode.label}", { open("me/play") })
                RowDivider()
                // Fills the two placeholders with the number of download records and the formatted
                // total byte count.
                SettingRow(ZyIcons.downloadOutline, L("已下载"), L("{0} 讲 · {1}", Downloads.records.size, Format.size(Downloads.totalBytes)), { open("downloads") })
                RowDivider()
                // Keeps the text before the first space, so "1.2.0 (45)" shows as "1.2.0"; a
                // version with no space is shown whole.
                SettingRow(ZyIcons.info, L("关于在音闻"), BuildConfigInfo.version.substringBefore(" "), { open("me/about") })
            }
        }
    }
}

/// 浏览记录的一行；checked 不为空时显示圈选框。
@Composable
internal fun HistoryItem(
    row: HistoryRow,
    modifier: Modifier = Modifier,
    checked: Boolean? = null,
) {
    // Progress text for this entry; an empty string suppresses the third line below.
    val s = History.progress(row.entry, row.item)
    Row(modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null checked value means the list is not in selection mode, so no circle is drawn;
        // true draws a filled circle with a tick and false draws an outlined one.
        if (checked != null) {
            Box(Modifier.size(20.dp).clip(CircleShape).background(if (checked) Zy.accent else Zy.raised).border(1.5.dp, if (checked) Zy.accent else Zy.border, CircleShape), contentAlignment = Alignment.Center) {
                if (checked) Icon(ZyIcons.check, null, Modifier.size(14.dp), tint = Zy.accentContrast)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(row.item.title, color = Zy.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(L("{0} · 第{1}讲 · {2}", row.item.sutraName, Format.chineseNumber(row.item.number), History.time(row.entry.at)), color = Zy.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (s.isNotEmpty()) Text(s, color = Zy.kepan, fontSize = 12.sp)
        }
    }
}

/// 浏览记录：按时间分组、可按经典筛选；默认无编辑，「编辑」进多选/批量删除。
@Composable
fun HistoryScreen(openLesson: (id: String, lid: String, pos: Double?) -> Unit, back: () -> Unit) {
    val records = History.visible(Library.sutras)
    // Keeps each sutra once, in the order it first appears in records; this list drives the filter
    // menu.
    val sutras = records.map { it.sutra }.distinctBy { it.id }
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Ignores a stored selection whose sutra no longer appears in records, for example after all
    // its entries are deleted, and falls back to showing everything. selectedId itself is kept.
    val effectiveId = selectedId?.takeIf { id -> sutras.any { it.id == id } }
    val filtered = records.filter { effectiveId == null || it.sutra.id == effectiveId }
    var editing by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf(setOf<String>()) }
    var confirmClear by remember { mutableStateOf(false) }
    val now = System.currentTimeMillis()
    // now is read once per composition, so every entry is grouped against the same instant. Groups
    // keep the order of History.groups, and groups with no rows are dropped.
    val groups = History.groups.map { g -> g to filtered.filter { History.group(it.entry.at, now) == g } }.filter { it.second.isNotEmpty() }
    val isEditing = editing && records.isNotEmpty()   // 空列表强制回普通态

    Column(Modifier.fillMaxSize().background(Zy.bg)) {
        TopBar(back, L("浏览记录")) {
            // Each toggle also empties the selection, so leaving and re-entering edit mode starts
            // with nothing ticked.
            if (records.isNotEmpty()) TextButton({ editing = !isEditing; selected = emptySet() }) { Text(if (isEditing) L("完成") else L("编辑"), color = Zy.accent) }
        }
        if (isEditing) {   // 选区条
            // Select-all works on the ids of the currently filtered rows only.
            val ids = filtered.map { it.entry.id }.toSet()
            // Example: with filtered ids {a, b} and selected {a, b, c}, allSel is true and the
            // button clears everything. An empty filter gives false, so the button reads
            // select-all.
            val allSel = ids.isNotEmpty() && selected.containsAll(ids)
            Row(Modifier.fillMaxWidth().background(Zy.surface).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton({ selected = if (allSel) emptySet() else ids }) { Text(if (allSel) L("全不选") else L("全选"), color = Zy.accent) }
                Text(L("已选 {0} 条", selected.size), Modifier.weight(1f), color = Zy.muted, fontSize = 13.sp)
                // Deletes every selected id in one call and then empties the selection, so the
                // count returns to zero.
                TextButton({ History.remove(selected); selected = emptySet() }, enabled = selected.isNotEmpty()) { Text(L("删除"), color = if (selected.isNotEmpty()) Zy.accent else Zy.muted) }
            }
        }
        LazyColumn(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The filter menu appears only when the records span at least two sutras.
            if (sutras.size > 1) item {
                Column(Modifier.readable().fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    HorizontalDivider(color = Zy.border)
                    // Remembered inside the item, so the menu's open state belongs to that item's
                    // composition.
                    var filterExpanded by remember { mutableStateOf(false) }
                    Box(Modifier.wrapContentWidth(Alignment.Start)) {
                        TextButton({ filterExpanded = true }, Modifier.fillMaxWidth()) {
                            Text(effectiveId?.let { id -> sutras.firstOrNull { it.id == id }?.name ?: L("已下架") } ?: L("全部经典"), color = Zy.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Icon(ZyIcons.chevronDown, null, Modifier.size(11.dp), tint = Zy.accent)
                        }
                        DropdownMenu(expanded = filterExpanded, onDismissRequest = { filterExpanded = false }, modifier = Modifier.background(Zy.raised)) {
                            // Counts come from the full records, not the filtered list, so each
                            // number stays the same whichever filter is active.
                            FilterItem(L("全部经典"), records.size, effectiveId == null) { selectedId = null; filterExpanded = false }
                            sutras.forEach { s ->
                                FilterItem(s.name, records.count { it.sutra.id == s.id }, effectiveId == s.id) { selectedId = s.id; filterExpanded = false }
                            }
                        }
                    }
                    HorizontalDivider(color = Zy.border)
                    Spacer(Modifier.height(4.dp))
                }
            }
            groups.forEach { (group, rows) ->
                item(key = "group-$group") { HeaderBar(group) }
                items(rows, key = { it.entry.id }) { row ->
                    SwipeToDelete({ History.remove(setOf(row.entry.id)) }) {
                        HistoryItem(
                            row,
                            Modifier.background(Zy.bg).clickable {
                                // Copies the set before toggling, so the state receives a new
                                // instance. Example: selected {a} and tapping a gives {}; tapping
                                // b gives {a, b}.
                                if (isEditing) selected = selected.toMutableSet().also { if (row.entry.id in it) it.remove(row.entry.id) else it.add(row.entry.id) }
                                else openLesson(row.entry.sutra, row.entry.date, row.entry.scroll)
                            }.padding(horizontal = 16.dp),
                            if (isEditing) row.entry.id in selected else null,
                        )
                    }
                }
            }
            item { Column(Modifier.readable().fillMaxWidth()) {
                // The footer total uses records, not the filtered list, so it counts every visible
                // entry.
                if (records.isNotEmpty()) Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.Center) { Text(L("— 已到底 · 共 {0} 条记录 —", records.size), color = Zy.muted, fontSize = 12.sp) }
                if (!isEditing) Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) { TextButton({ confirmClear = true }) { Text(L("全部清空"), color = Zy.accent, fontSize = 14.sp) } }
                // Shown only when there are no records; the clear-all button above still appears
                // in that case.
                if (records.isEmpty()) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { Text(EMPTY_TEXT, color = Zy.muted, fontSize = 13.sp) }
                Spacer(Modifier.height(12.dp))
            } }
        }
    }
    // Placed outside the column so the dialog overlays the screen. Confirming clears history and
    // closes it; cancelling or dismissing closes it without changes.
    if (confirmClear) AlertDialog({ confirmClear = false }, { TextButton({ History.clear(); confirmClear = false }) { Text(L("清空"), color = Zy.accent) } }, dismissButton = { TextButton({ confirmClear = false }) { Text(L("取消")) } }, title = { Text(L("清空收听记录？")) }, text = { Text(L("将移除全部收听记录与播放位置，且无法撤销。")) }, containerColor = Zy.raised)
}

// MARK: - 内部件

internal fun shape(first: Boolean, last: Boolean): RoundedCornerShape {
    // Example: first = true and last = false round only the top corners at 16dp; both true round
    // all four corners, as for a single-row card.
    val top = if (first) 16.dp else 0.dp
    val bottom = if (last) 16.dp else 0.dp
    return RoundedCornerShape(top, top, bottom, bottom)
}

/**
 * confirmValueChange calls onDelete and returns true only for an end-to-start swipe. Any other
 * target is refused, so the row springs back. The backgroundContent is empty, so nothing shows
 * behind the row while it slides, and start-to-end swiping is disabled.
 */
@Composable
internal fun SwipeToDelete(onDelete: () -> Unit, content: @Composable () -> Unit) {
    val state = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) onDelete()
            value == SwipeToDismissBoxValue.EndToStart
        },
    )
    SwipeToDismissBox(state = state, backgroundContent = {}, enableDismissFromStartToEnd = false, content = { content() })
}

/**
 * A dropdown entry showing a label, an optional count and a tick when selected; a null count hides
 * the number.
 */
@Composable
internal fun FilterItem(label: String, count: Int?, selected: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the label the remaining width and ellipsizes it, so a long name
                // cannot push the count out of view.
                Text(label, color = Zy.text, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The two leading spaces separate the count from the label.
                if (count != null) Text("  $count", color = Zy.muted, fontSize = 12.sp)
            }
        },
        onClick = onClick,
        trailingIcon = {
            if (selected) Icon(ZyIcons.check, contentDescription = L("已选"), tint = Zy.accent, modifier = Modifier.size(18.dp))
        },
    )
}
