/*
 * Serializable lesson metadata; audio defaults to null, so data lacking it still decodes.
 */
package com.zenrodex

import kotlinx.serialization.Serializable

@Serializable data class LessonMeta(val sutra: String, val date: String, val title: String, val updatedAt: String, val audio: LessonAudio? = null)
