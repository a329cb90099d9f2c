/*
 * Renders one entry of a lazy list of PlayItem values. invoke finds the item at the given index
 * and draws a divider above a row that holds the lesson summary and its download button. Tapping
 * the summary passes the item's sutra and date to openLesson.
 */
package com.zenrodex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenrodex.PlayItem

internal class SutraItemContent(
    private val items: List<PlayItem>,
    private val openLesson: (sutra: String, date: String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within 0 until items.size, or the lookup throws.
        val item = items[index]
        Column(
            Modifier.readable().fillMaxWidth().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            HorizontalDivider(color = Zy.border)
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the lesson row all the width the download button leaves, which
                // keeps the button at the row's end.
                LessonRow(
                    item,
                    Modifier.weight(1f).clickable { openLesson(item.sutra, item.date) }
                )
                DownloadButton(item)
            }
        }
    }
}
