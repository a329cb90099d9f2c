/*
 * Draws a done icon when no items are pending and a download icon otherwise, in accent tint, with
 * a content description that matches the state.
 */
package com.zenrodex.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.zenrodex.L
import com.zenrodex.PlayItem

@Composable
internal fun SutraDownloadIcon(pending: List<PlayItem>) {
    Icon(
        imageVector = if (pending.isEmpty()) ZyIcons.done else ZyIcons.download,
        contentDescription = if (pending.isEmpty()) L("已全部下载") else L("全部下载"),
        tint = zy.accent,
    )
}
