/*
 * Holds one serializable sutra record and turns its lesson references into play items that carry
 * the sutra's id and name and number each lesson.
 */
package com.zenrodex

import kotlinx.serialization.Serializable

@Serializable
data class Sutra(
    val id: String,
    val name: String,
    val subtitle: String? = null,
    val intro: String? = null,
    val status: String,
    val lessons: List<LessonRef>,
    val redirects: Map<String, String>? = null,
    val lessonNumbers: Map<String, Int>? = null,
) {
    /**
     * Exact, case-sensitive match; any other status string reads as not ongoing.
     */
    val ongoing: Boolean get() = status == "ongoing"

    // Lesson numbers come from lessonNumbers keyed by date, otherwise the 1-based position.
    val playItems: List<PlayItem>
        get() = lessons.mapIndexed { i, ref ->
            val number = lessonNumbers?.get(ref.date) ?: (i + 1)
            // The getter rebuilds this list on every access.
            PlayItem(
                sutra = id,
                sutraName = name,
                date = ref.date,
                title = ref.title,
                number = number,
                duration = ref.duration,
            )
        }
}
