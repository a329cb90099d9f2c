/*
 * Serializable lesson reference by date, title and integer duration; every field must be present
 * to decode.
 */
package com.zenrodex

import kotlinx.serialization.Serializable

@Serializable data class LessonRef(val date: String, val title: String, val duration: Int)
