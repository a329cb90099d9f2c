/*
 * Draws one tappable row for each PlayMode entry, showing its label and note, with a check icon on
 * the row that equals AppPlayer.playMode. Tapping a row changes the player's mode, then calls the
 * dismiss callback given at construction.
 */
package com.zenrodex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrodex.AppPlayer
import com.zenrodex.L
import com.zenrodex.PlayMode

internal class PlayModeRowsContent(private val dismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        PlayMode.entries.forEachIndexed { index, mode ->
            if (index > 0) HorizontalDivider(color = zy.track)
            // The click lambda is kept across recompositions and rebuilt only when mode or dismiss
            // changes; the mode is set before dismiss runs.
            val selectMode = remember(mode, dismiss) { { AppPlayer.changePlayMode(mode); dismiss() } }
            Row(
                Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = selectMode).padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight makes the text column fill the remaining width, pushing the check icon to
                // the row's end.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(mode.label, color = zy.text)
                    Text(mode.note, color = zy.muted, fontSize = 12.sp)
                }
                // Enum entries are distinct, so at most one row shows the check.
                if (AppPlayer.playMode == mode) {
                    Icon(ZyIcons.check, L("已选"), Modifier.size(20.dp), tint = zy.accent)
                }
            }
        }
    }
}
