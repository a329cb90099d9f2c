/*
 * Calling it inside a composable returns insets that are zero on all four sides.
 */
package com.zenrodex.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

// 播放器弹窗不使用窗口内边距。
internal object PlayerSheetInsets {
    @Composable
    operator fun invoke(): WindowInsets = WindowInsets(0, 0, 0, 0)
}
