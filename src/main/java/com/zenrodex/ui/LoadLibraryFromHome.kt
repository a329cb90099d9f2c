/*
 * Suspends the caller until Library.load() completes.
 */
package com.zenrodex.ui

import com.zenrodex.Library

internal suspend fun loadLibraryFromHome() {
    Library.load()
}
