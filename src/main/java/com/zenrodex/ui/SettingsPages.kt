package com.zenrodex.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.zenrodex.Api
import com.zenrodex.AppPlayer
import com.zenrodex.BuildConfigInfo
import com.zenrodex.FontLevel
import com.zenrodex.L
import com.zenrodex.R
import com.zenrodex.Settings

/// 首次启动的隐私政策确认：同意后才进入应用。
@Composable
fun PrivacyDialog(onAgree: () -> Unit, onDecline: () -> Unit, onPrivacy: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(onAgree) { Text(L("同意"), color = zy.accent) } },
        dismissButton = { TextButton(onDecline) { Text(L("不同意"), color = zy.muted) } },
        title = { Text(L("隐私政策")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(L("使用前请阅读隐私政策。同意后才能浏览和收听。"))
                Text(L("查看隐私政策"), Modifier.clickable(onClick = onPrivacy), color = zy.accent, textDecoration = TextDecoration.Underline)
            }
        },
        containerColor = zy.raised,
    )
}

/// 隐私政策网页。
@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(zy.bg)) {
        TopBar(onBack, L("隐私政策"))
        AndroidView(
            factory = { WebView(it).apply { webViewClient = WebViewClient(); loadUrl(Api.privacy) } },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.destroy() },
        )
    }
}

/// 关于：应用名、版本与隐私政策。
@Composable
fun AboutScreen(onPrivacy: () -> Unit, onBack: () -> Unit) {
    SettingsPage(onBack, L("关于在音闻")) {
        Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.app_name), color = zy.text, style = title(22.sp))
            Text(L("版本 {0}", BuildConfigInfo.version), color = zy.muted, fontSize = 14.sp)
        }
        Card { SettingRow(null, L("隐私政策"), "", onPrivacy) }
    }
}

/// 外观：跟随系统 / 浅色 / 深色。
@Composable
fun AppearanceScreen(back: () -> Unit) {
    SettingsPage(back, L("外观")) {
        Card {
            Settings.themes.forEach { (key, label) -> FilterItem(label, null, Settings.theme == key) { Settings.chooseTheme(key) } }
        }
    }
}

/// 字体大小：课文页的字号档位。
@Composable
fun FontScreen(back: () -> Unit) {
    SettingsPage(back, L("字体大小")) {
        Card {
            FontLevel.getAll().forEach { (scale, name) -> FilterItem(name, null, Settings.fontScale == scale) { Settings.chooseFontScale(scale) } }
        }
    }
}

/// 播放：倍速与播放模式。
@Composable
fun PlaySettingsScreen(back: () -> Unit) {
    SettingsPage(back, L("播放")) {
        SectionTitle(L("倍速"))
        ChipRow(AppPlayer.rates.map { rateText(it) to (it == AppPlayer.rate) }) { AppPlayer.changeRate(AppPlayer.rates[it]) }
        SectionTitle(L("播放模式"))
        Card { PlayModeOptions {} }
    }
}

@Composable
private fun SettingsPage(back: () -> Unit, title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().background(zy.bg), horizontalAlignment = Alignment.CenterHorizontally) {
        TopBar(back, title)
        Column(Modifier.readable().fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            content()
        }
    }
}
