/*
 * Builds the phone-number login screen and, once logged in, the account screen with logout and
 * delete. Signing in runs in order. `send` checks the phone and stores it in `slider`, which opens
 * `CaptchaOverlay`. A passed captcha calls `sendSms`, which requests the code and starts the
 * countdown in `seconds`. `submit` checks the input and calls `Member.login`. All screen state
 * lives in remembered holders that are passed into the private helpers, so their writes show up on
 * the next recomposition.
 */
package com.zenrodex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrodex.Member
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 登录入口 + 已登录状态。手机号+验证码进账号；一次登录一直保持。
// 走验证码前先过滑块验证；通过后才向服务器要验证码。
@Composable
fun LoginScreen(back: () -> Unit, privacy: () -> Unit, loggedIn: () -> Unit) {
    // Coroutines started by the helpers and dialogs run in this scope, so they are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val sms = remember { mutableStateOf("") }
    val agreed = remember { mutableStateOf(false) }
    // `err` holds the general message. In the login branch it shows under the code row; in the
    // logged-in branch it shows failures from account deletion.
    val err = remember { mutableStateOf("") }
    // Shown beside the phone label. Any edit to the phone field clears it.
    val phoneErr = remember { mutableStateOf("") }
    // Set only after a code was sent successfully; nothing here clears it.
    val hint = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // True while a send request is in flight. Together with `seconds`, it locks the send button.
    val sending = remember { mutableStateOf(false) }
    // Seconds left before another code may be requested. It is filled from `Member.sendSms` or
    // from a rate-limit message and counted down by the effect below.
    val seconds = remember { mutableIntStateOf(0) }
    val confirmLogout = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // Filled by the effect keyed on `Member.loggedIn`. While it is null, the phone card is
    // skipped.
    val myPhone = remember { mutableStateOf<String?>(null) }
    // 滑块等待中的手机号（null=未打开）。
    val slider = remember { mutableStateOf<String?>(null) }
    val phoneFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // One color set shared by both text fields, so they look alike.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = Zy.accent, unfocusedBorderColor = Zy.border,
        focusedContainerColor = Zy.raised, unfocusedContainerColor = Zy.raised,
        cursorColor = Zy.accent,
    )

    Column(Modifier.fillMaxSize().background(Zy.bg), horizontalAlignment = Alignment.CenterHorizontally) {
        TopBar(back, "登录")
        Column(
            Modifier.readable().fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start,
        ) {
            if (Member.loggedIn) {
                // 已登录：显示号码 + 退出 / 注销。
                Text("已登录", color = Zy.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                // The card appears only after the number has been loaded; before that, only the
                // heading and buttons show.
                myPhone.value?.let { p ->
                    Column(Modifier.fillMaxWidth().background(Zy.raised, RoundedCornerShape(14.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("手机号", color = Zy.muted, fontSize = 16.sp)
                        Text(p, color = Zy.text, fontSize = 32.sp, fontFamily = FontFamily.Monospace)
                    }
                }
                Text("登录一次一直保持，换手机时再登一次。", color = Zy.muted, fontSize = 16.sp)
                OutlinedButton(onClick = { confirmLogout.value = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), shape = RoundedCornerShape(14.dp)) { Text("退出登录") }
                TextButton(onClick = { confirmDelete.value = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)) { Text("注销账号") }
                if (err.value.isNotEmpty())
                    Text(err.value, color = Zy.accent, fontSize = 16.sp)
            } else {
                Text("用手机号登录", color = Zy.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("手机号", color = Zy.muted, fontSize = 16.sp)
                    if (phoneErr.value.isNotEmpty())
                        Text(phoneErr.value, color = Zy.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                // Edits keep only digits, spaces, '+' and '-', capped at 20 characters; "138-0013
                // 8000" stays as typed and letters are dropped. Reducing the number to 11 digits
                // happens later, in `send` and `submit`.
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { phone.value = it.filter { c -> c.isDigit() || c == ' ' || c == '+' || c == '-' }.take(20); phoneErr.value = "" },
                    modifier = Modifier.fillMaxWidth().focusRequester(phoneFocus),
                    placeholder = { Text("11 位手机号") },
                    singleLine = true,
                    textStyle = TextStyle(Zy.text, fontSize = 26.sp, fontFamily = FontFamily.Monospace),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    shape = RoundedCornerShape(14.dp),
                    colors = fieldColors,
                )
                Text("验证码", color = Zy.muted, fontSize = 16.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Digits are kept and cut to four, so pasting "12345" leaves "1234". Reaching
                    // four digits auto-submits, but only if the privacy box is already ticked;
                    // `submit` ignores the call while a login is running.
                    OutlinedTextField(
                        value = sms.value,
                        onValueChange = { v -> val d = Member.digits(v).take(4); sms.value = d; if (d.length == 4 && agreed.value) submit(scope, loading, phone, sms, phoneErr, err, agreed, keyboard, loggedIn) },
                        modifier = Modifier.weight(1f).focusRequester(codeFocus),
                        placeholder = { Text("4 位") },
                        singleLine = true,
                        textStyle = TextStyle(Zy.text, fontSize = 26.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        shape = RoundedCornerShape(14.dp),
                        colors = fieldColors,
                    )
                    // The button stays disabled both during a send and for the whole countdown.
                    val locked = seconds.intValue > 0 || sending.value
                    OutlinedButton(
                        onClick = { send(keyboard, phone, phoneErr, err, agreed, slider) },
                        enabled = !locked,
                        modifier = Modifier.width(124.dp).height(60.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        // "Sending" takes priority over the countdown; with 42 seconds left, the
                        // label reads "42s".
                        Text(
                            if (sending.value) "…"
                            else if (seconds.intValue > 0) "${seconds.intValue}s" else "获取验证码"
                        )
                    }
                }
                if (err.value.isNotEmpty())
                    Text(err.value, color = Zy.accent, fontSize = 16.sp)
                if (hint.value.isNotEmpty())
                    Text(hint.value, color = Zy.muted, fontSize = 15.sp)
                // 整行可点，切换是否同意隐私政策
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.clickable { agreed.value = !agreed.value }) {
                    // Both the row and the checkbox change the same flag: the row toggles it, and
                    // the checkbox sets the value it reports.
                    Checkbox(
                        checked = agreed.value,
                        onCheckedChange = { agreed.value = it },
                        colors = CheckboxDefaults.colors(checkedColor = Zy.accent, uncheckedColor = Zy.muted),
                    )
                    Text("我已阅读并同意 ", color = Zy.muted, fontSize = 16.sp)
                    // This text has its own clickable, so tapping the policy link opens `privacy`
                    // instead of toggling agreement.
                    Text("隐私政策", color = Zy.accent, fontSize = 16.sp, textDecoration = TextDecoration.Underline,
                        modifier = Modifier.clickable { privacy() })
                }
                // The disabled colors match the enabled ones, so during loading only the spinner
                // and the label show that the button is inactive.
                Button(
                    onClick = { submit(scope, loading, phone, sms, phoneErr, err, agreed, keyboard, loggedIn) },
                    enabled = !loading.value,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Zy.accent, contentColor = Zy.accentContrast, disabledContainerColor = Zy.accent, disabledContentColor = Zy.accentContrast),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (loading.value) CircularProgressIndicator(Modifier.size(18.dp), color = Zy.accentContrast, strokeWidth = 2.dp)
                        Text(if (loading.value) "正在登录…" else "登录", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Text("第一次用就是注册。登录一次一直保持，换手机时再登一次。", color = Zy.muted, fontSize = 15.sp)
            }
        }
    }

    // Runs once on entry. `runCatching` keeps a failed focus request from throwing out of the
    // effect.
    LaunchedEffect(Unit) { if (!Member.loggedIn) runCatching { phoneFocus.requestFocus() } }
    // Runs again whenever the login state changes, so logging out clears the shown number.
    LaunchedEffect(Member.loggedIn) { myPhone.value = if (Member.loggedIn) Member.myPhone() else null }
    // Each change of `seconds` restarts this effect: it waits one second and decrements, which
    // changes the key again. A value of 60 therefore ticks down to 0 over about a minute, and at 0
    // the effect does nothing.
    LaunchedEffect(seconds.intValue) {
        if (seconds.intValue > 0) {
            delay(1000)
            seconds.intValue = seconds.intValue - 1
        }
    }

    // The overlay shows while `slider` holds a phone. `sp` is the number that `send` captured, so
    // edits made while the overlay is open don't change where the code goes.
    slider.value?.let { sp ->
        CaptchaOverlay { sc ->
            slider.value = null
            when (sc) {
                is CaptchaResult.Pass -> sendSms(scope, sending, seconds, hint, codeFocus, err, sp, sc.param)
                // Cancelling leaves every field and message as it was.
                CaptchaResult.Cancel -> Unit
                CaptchaResult.Failed -> err.value = "安全验证加载不出来，请检查网络后再试。"
            }
        }
    }

    // The dialog closes before logout starts. Once `Member.loggedIn` changes, the screen switches
    // branches.
    if (confirmLogout.value) {
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            confirmButton = { TextButton(onClick = { confirmLogout.value = false; scope.launch { Member.logout() } }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { confirmLogout.value = false }) { Text("取消") } },
            title = { Text("退出登录？") },
            text = { Text("退出后需要重新用手机号登录。") },
        )
    }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    scope.launch {
                        // Any failure text from the deletion lands in `err`, which the logged-in
                        // branch shows under the buttons.
                        try {
                            Member.deleteAccount()
                        } catch (e: Exception) {
                            err.value = e.message ?: "注销失败"
                        }
                    }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("取消") } },
            title = { Text("注销账号？") },
            text = { Text("注销后账号无法恢复。") },
        )
    }
}

/**
 * Handles the send-code button. It only checks the number and opens the captcha; the request to
 * the server waits until the captcha passes.
 */
private fun send(
    keyboard: SoftwareKeyboardController?,
    phone: MutableState<String>,
    phoneErr: MutableState<String>,
    err: MutableState<String>,
    agreed: MutableState<Boolean>,
    slider: MutableState<String?>,
) {
    val p = Member.phone(phone.value)
    // A number that doesn't reduce to 11 characters, such as "1380013" (7), gets a phone error,
    // and any stale general error is cleared.
    if (p.length != 11) { phoneErr.value = "请输入 11 位手机号"; err.value = ""; return }
    // 点获取验证码即视为同意隐私政策
    agreed.value = true
    err.value = ""
    keyboard?.hide()
    // Storing the reduced number is what opens `CaptchaOverlay`.
    slider.value = p
}

/**
 * Requests the code after a passed captcha. The phone comes from `send`, and the captcha token
 * from the overlay.
 */
private fun sendSms(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    seconds: MutableIntState,
    hint: MutableState<String>,
    codeFocus: FocusRequester,
    err: MutableState<String>,
    p: String,
    captcha: String?,
) {
    // Set before launching, so the button locks in the same frame and a second tap can't start
    // another request.
    sending.value = true
    scope.launch {
        try {
            // The returned number becomes the countdown before another request is allowed.
            seconds.intValue = Member.sendSms(p, captcha)
            hint.value = "验证码已发到 ${Member.masked(p)}。短信开头是【恒创联众】（代发短信的公司），5 分钟内有效。"
            // Moves focus to the code field so the code can be typed straight away.
            runCatching { codeFocus.requestFocus() }
        } catch (e: Exception) {
            err.value = e.message ?: "验证码发不出去，请稍后再试。"
            // 服务器限流时消息里带剩余秒数，据此恢复倒计时
            Regex("""(\d+) 秒后""").find(err.value)?.groupValues?.get(1)?.toIntOrNull()?.let { seconds.intValue = it }
        } finally { sending.value = false }
    }
}

/**
 * Shared by the login button and the code field's auto-submit. Checks run in a fixed order, and
 * only input that passes all of them reaches the server.
 */
private fun submit(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    phone: MutableState<String>,
    sms: MutableState<String>,
    phoneErr: MutableState<String>,
    err: MutableState<String>,
    agreed: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    loggedIn: () -> Unit,
) {
    // Stops a second login while one is in flight, for example a button tap right after
    // auto-submit.
    if (loading.value) return
    val p = Member.phone(phone.value)
    val c = Member.digits(sms.value)
    // The phone is checked first; a bad phone shows only the phone error and clears `err`.
    if (p.length != 11) { phoneErr.value = "请输入 11 位手机号"; err.value = ""; return }
    // The code length is checked before agreement, so "12" with the box unticked reports the code
    // problem first.
    val e = when {
        c.length != 4 -> "验证码是 4 位数字，请再看一下短信。"
        !agreed.value -> "请先勾选“我已阅读并同意隐私政策”。"
        else -> ""
    }
    err.value = e
    if (err.value.isNotEmpty()) return
    // Set before launching, which disables the button and blocks the guard above at once.
    loading.value = true
    scope.launch {
        try {
            // The keyboard hides and `loggedIn` runs only if `Member.login` returns without
            // throwing.
            Member.login(p, c)
            keyboard?.hide()
            loggedIn()
        } catch (ex: Exception) {
            // On failure, the exception's message, or a default, appears under the code row.
            err.value = ex.message ?: "登录失败"
        } finally {
            // Always reset, so the button comes back after both success and failure.
            loading.value = false
        }
    }
}
