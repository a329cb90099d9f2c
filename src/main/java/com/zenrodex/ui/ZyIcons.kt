package com.zenrodex.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PlayCircle

// The app's icons, taken from the material icon set.
object ZyIcons {
    val Back = Icons.AutoMirrored.Filled.ArrowBack
    val Delete = Icons.Filled.Delete
    val article = Icons.AutoMirrored.Filled.Article
    val back15 = Icons.Filled.Replay
    val fwd15 = Icons.Filled.Refresh
    val check = Icons.Filled.Check
    val chevronDown = Icons.Filled.KeyboardArrowDown
    val chevronRight = Icons.AutoMirrored.Filled.KeyboardArrowRight
    val close = Icons.Filled.Close
    val contrast = Icons.Filled.Contrast
    val done = Icons.Filled.DownloadDone
    val download = Icons.Filled.Download
    val downloadOutline = Icons.Outlined.Download
    val gear = Icons.Filled.Settings
    val home = Icons.Filled.Home
    val info = Icons.Outlined.Info
    val next = Icons.Filled.SkipNext
    val previous = Icons.Filled.SkipPrevious
    val pause = Icons.Filled.Pause
    val play = Icons.Filled.PlayArrow
    val playCircle = Icons.Outlined.PlayCircle
    val person = Icons.Filled.Person
}
