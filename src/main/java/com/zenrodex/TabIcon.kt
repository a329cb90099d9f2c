/*
 * Draws the held ImageVector with Material3 Icon, marked decorative by a null content description.
 */
package com.zenrodex

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

// ボトムナビのアイコン
private class TabIcon(private val icon: ImageVector) {

    @Composable
    fun Content() {
        Icon(icon, contentDescription = null)
    }
}
