/*
 * Suspend callable that delegates straight to Member.logout, catching nothing.
 */
package com.zenrodex.ui

import com.zenrodex.Member

private class LogoutAction {
    suspend operator fun invoke() {
        Member.logout()
    }
}
