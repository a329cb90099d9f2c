/*
 * Serializable pair of an audio key and an integer duration.
 */
package com.zenrodex

import kotlinx.serialization.Serializable

@Serializable
data class LessonAudio(
    val key: String,
    val duration: Int
)
