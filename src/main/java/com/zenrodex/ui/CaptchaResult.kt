/*
 * Captcha outcome: pass with optional parameter, cancellation, or failure.
 */
package com.zenrodex.ui

sealed interface CaptchaResult {
    data class Pass(val param: String?) : CaptchaResult
    data object Cancel : CaptchaResult
    data object Failed : CaptchaResult
}
