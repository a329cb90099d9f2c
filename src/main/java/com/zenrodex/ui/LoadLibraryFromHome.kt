/*
 * Suspends the caller until Library.load() completes.
 */
package com.zenrodex.ui

import com.zenrodex.Library

private suspend fun loadLibraryFromHome() {
    Library.load()
}
