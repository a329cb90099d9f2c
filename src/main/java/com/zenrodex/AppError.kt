/*
 * User-facing exception, with factories for a withdrawn lecture and an expired login.
 */
package com.zenrodex

// 给用户看的错误信息。
class AppError(message: String) : Exception(message) {
    companion object {
        const val LOGIN_EXPIRED = "登录已失效"

        // 这一讲从目录里消失了。
        fun gone() = AppError(L("这一讲已经下线"))
        fun loginExpired() = AppError(LOGIN_EXPIRED)
    }
}
