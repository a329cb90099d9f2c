package com.zenrodex

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenrodex.ui.ZyTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { ZyTheme { Root(::finish) } }
        // Wait until the user has agreed to the privacy terms, then load the library
        // and refresh it each time the activity reaches the resumed state.
        lifecycleScope.launch {
            // Suspends until the value reads true, then stops collecting, so later changes are
            // ignored.
            snapshotFlow { Settings.privacyAgreed }.first { it }
            Library.load()
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                Library.refreshIfStale()
            }
        }
    }
    override fun onPause() {
        super.onPause()
        // Progress is saved on every pause, because after leaving the foreground the process can
        // be killed without further callbacks.
        AppPlayer.saveProgress()
    }
}
