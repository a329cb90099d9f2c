/*
 * Holds the user's settings as Compose state backed by a private SharedPreferences file named
 * "settings", so UI that reads them recomposes when a value changes. Call init before any setter,
 * because the setters write through the lateinit prefs. Each setter updates the state first, then
 * saves asynchronously with apply.
 */
package com.zenrodex

import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.content.Context

object Settings {
    private lateinit var prefs: SharedPreferences

    /**
     * Setters are private, so changes go through the methods below, which keep state and storage
     * in step.
     */
    var language by mutableStateOf("zh"); private set
    var theme by mutableStateOf("system"); private set
    var fontScale by mutableStateOf(100); private set
    var lessonsAscending by mutableStateOf(false); private set
    var privacyAgreed by mutableStateOf(false); private set

    val themes: List<Pair<String, String>>
        get() = listOf("system" to L("跟随系统"), "light" to L("浅色"), "dark" to L("深色"))

    fun init(context: Context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        language = prefs.getString("uiLanguage", "zh") ?: "zh"
        theme = prefs.getString("theme", "system") ?: "system"
        fontScale = FontLevel.snap(prefs.getInt("fontScale", 100))
        // A missing key returns the snapped value as its own default, so nothing is written; only
        // a stored value that FontLevel.snap changes is replaced.
        if (prefs.getInt("fontScale", fontScale) != fontScale) {
            prefs.edit().putInt("fontScale", fontScale).apply()
        }
        lessonsAscending = prefs.getBoolean("lessonsAscending", false)
        privacyAgreed = prefs.getBoolean("privacyAgreed2", false)
        applyTheme()
    }

    fun chooseLanguage(value: String) {
        // Any value other than "en" or "zh" is ignored, leaving both the state and the stored
        // value unchanged.
        if (value != "en" && value != "zh") return
        language = value
        prefs.edit().putString("uiLanguage", value).apply()
    }

    fun agreePrivacy() {
        privacyAgreed = true
        prefs.edit().putBoolean("privacyAgreed2", true).apply()
    }

    fun chooseTheme(value: String) {
        theme = value
        prefs.edit().putString("theme", value).apply()
        applyTheme()
    }

    fun chooseFontScale(value: Int) {
        fontScale = value
        prefs.edit().putInt("fontScale", value).apply()
    }

    fun toggleLessonOrder() {
        lessonsAscending = !lessonsAscending
        prefs.edit().putBoolean("lessonsAscending", lessonsAscending).apply()
    }

    /**
     * "light" and "dark" force night mode off or on; any other theme string follows the system
     * setting.
     */
    private fun applyTheme() {
        AppCompatDelegate.setDefaultNightMode(
            when (theme) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
