/*
 * Renders the footer under the history list. With no rows it shows a centred, muted empty message.
 * Otherwise it shows a button that only sets confirmClear to true, so the actual clearing happens
 * wherever that flag is read. The button is hidden while editing.
 */
package com.zenrodex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrodex.HistoryRow

@Composable
private fun HistoryClearItem(all: List<HistoryRow>, editing: Boolean, confirmClear: MutableState<Boolean>) {
    // 空态居中文案; 否则是「清空全部记录」入口, 编辑态隐藏.
    Column(
        modifier = Modifier.readable().fillMaxWidth().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (all.isEmpty()) {
            Text(
                EMPTY_TEXT,
                color = zy.muted,
                fontSize = 13.sp,
            )
        } else if (!editing) {
            // The lambda is remembered once, and it writes through the captured state holder
            // rather than through a copied value.
            val onClick = remember { { confirmClear.value = true } }
            TextButton(
                onClick = onClick,
                content = {
                    Text("清空全部记录", fontSize = 13.sp)
                },
            )
        }
        // The spacer is added in every branch, so while editing with rows only the padding and the
        // spacer remain.
        Spacer(Modifier.height(24.dp))
    }
}
