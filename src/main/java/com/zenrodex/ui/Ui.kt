package com.zenrodex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Process-wide UI state kept in snapshot state.
object Ui {
    /**
     * Snapshot state, so composables reading these recompose when they change.
     */
    var showPlayer by mutableStateOf(false)
    var visibleLesson by mutableStateOf<String?>(null)
    var lessonCardVisible by mutableStateOf(false)
}
