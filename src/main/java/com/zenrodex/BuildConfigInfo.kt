/*
 * Holds the app version string, which stays empty until init reads it from the package manager.
 */
package com.zenrodex

import android.content.Context
import android.content.pm.PackageManager

object BuildConfigInfo {
    var version = ""
        private set

    @Throws(PackageManager.NameNotFoundException::class)
    fun init(context: Context) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // For example, versionName 1.2 and versionCode 12 give "1.2 (12)".
        version = "${info.versionName} (${info.versionCode})"
    }
}
