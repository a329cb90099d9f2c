package com.zenrodex.ui

import androidx.compose.runtime.MutableState
import com.zenrodex.Member
import java.util.concurrent.CancellationException

private class DeleteAccountAction(
    private val message: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Failures aren't rethrown. Their text, or a fallback, goes into message.
        // Cancellation is no failure and is rethrown.
        try {
            Member.deleteAccount()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message.value = e.message ?: "注销失败，请稍后再试。"
        }
    }
}
