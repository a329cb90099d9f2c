/*
 * Shows a text label in a row whose wording, passed through L, switches on editing.
 */
package com.zenrodex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenrodex.L

@Composable
private fun RowScope.HistoryScreenEditLabel(editing: Boolean) {
    Text(if (editing) L("完成") else L("编辑"), color = zy.accent)
}
