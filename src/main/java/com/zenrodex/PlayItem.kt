/*
 * Serializable description of one playable lecture, identified by its sutra and date.
 */
package com.zenrodex

import kotlinx.serialization.Serializable

/// 一个可播放项；id 由 sutra 与 date 组成
@Serializable
data class PlayItem(
    val sutra: String,
    val sutraName: String,
    val date: String,
    val title: String,
    val number: Int,
    val duration: Int,
) {
    val id: String get() = "$sutra/$date"
    /**
     * A duration of zero or less counts as having no audio.
     */
    val hasAudio: Boolean get() = duration > 0
}
