/*
 * Renders the send-code label, picking text and color from caller-held sending and countdown
 * state.
 */
package com.zenrodex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class SendCodeLabel(
    private val sending: MutableState<Boolean>,
    private val wait: MutableIntState,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            when {
                sending.value -> "正在发送…"
                wait.intValue > 0 -> "${wait.intValue} 秒后重发"
                else -> "获取验证码"
            },
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (!sending.value && wait.intValue == 0) zy.accent else zy.muted,
        )
    }
}
