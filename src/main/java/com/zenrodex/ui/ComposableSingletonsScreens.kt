/*
 * Holds reusable composable lambdas as fields of a singleton object, so each one is created once
 * and the same instance can be handed to screens for a label, an icon, a list spacer or the
 * download settings rows. Visible text and icon descriptions pass through L before display. The
 * settings lambda reads its current values from Downloads and sends changes back through
 * Downloads' change methods, so Downloads holds the state both toggle rows share.
 */
package com.zenrodex.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrodex.Downloads
import com.zenrodex.L

// Shared composable lambdas used by the screens in Screens.kt
internal object `ComposableSingletons$ScreensKt` {
    /**
     * The RowScope receiver means this label can only go into a Row-scoped content slot.
     */
    internal val `lambda$-224467033`: @androidx.compose.runtime.Composable() androidx.compose.foundation.layout.RowScope.() -> kotlin.Unit = {
        Text(L("\u91cd\u8bd5"))
    }
    /**
     * The second argument is the icon's content description for accessibility services, and the
     * icon uses the muted tint.
     */
    internal val `lambda$-507132730`: @androidx.compose.runtime.Composable() () -> kotlin.Unit = {
        Icon(ZyIcons.Delete, L("\u5220\u9664"), tint = zy.muted)
    }
    /**
     * These empty lambdas emit no UI, so passing one fills a required slot while leaving it blank.
     */
    internal val `lambda$-1503036125`: @androidx.compose.runtime.Composable() () -> kotlin.Unit = {}
    internal val `lambda$-1974936757`: @androidx.compose.runtime.Composable() () -> kotlin.Unit = {}
    internal val `lambda$-2004434671`: @androidx.compose.runtime.Composable() () -> kotlin.Unit = {}
    /**
     * The LazyItemScope receiver limits this to lazy list items, where it adds 24 dp of blank
     * space.
     */
    internal val `lambda$1587434162`: @androidx.compose.runtime.Composable() androidx.compose.foundation.lazy.LazyItemScope.() -> kotlin.Unit = {
        Spacer(Modifier.height(24.dp))
    }
    internal val `lambda$-133351010`: @androidx.compose.runtime.Composable() () -> kotlin.Unit = {}
    /**
     * Unlike the delete icon, this icon uses the accent tint.
     */
    internal val `lambda$2129301345`: @androidx.compose.runtime.Composable() () -> kotlin.Unit = {
        Icon(ZyIcons.Back, L("\u8fd4\u56de"), tint = zy.accent)
    }
    /**
     * Each row shows Downloads' current flag and gets a callback that passes the new Boolean to
     * the matching Downloads change method.
     */
    internal val `lambda$-9377533`: @androidx.compose.runtime.Composable() () -> kotlin.Unit = {
        ToggleRow(
            L("\u81ea\u52a8\u4e0b\u8f7d\u65b0\u7684\u4e00\u8bb2"),
            L("\u8fde\u8f7d\u4e2d\u7684\u7ecf\u5178\u6709\u65b0\u7684\u4e00\u8bb2\u65f6\uff0c\u5728 Wi\u2011Fi \u4e0b\u81ea\u52a8\u4e0b\u8f7d"),
            Downloads.autoDownload,
            { Downloads.changeAutoDownload(it) }
        )
        HorizontalDivider(color = zy.track)
        ToggleRow(
            L("\u542c\u5b8c\u540e\u81ea\u52a8\u5220\u9664"),
            L("\u5faa\u73af\u64ad\u653e\u65f6\u4e0d\u4f1a\u81ea\u52a8\u5220\u9664"),
            Downloads.deleteFinished,
            { Downloads.changeDeleteFinished(it) }
        )
    }
}
