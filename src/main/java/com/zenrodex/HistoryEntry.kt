/*
 * Serializable history record; title and sutraName default to empty, scroll and finished to null.
 */
package com.zenrodex

import kotlinx.serialization.Serializable

@Serializable
data class HistoryEntry(
    val sutra: String,
    val date: String,
    val title: String = "",
    val sutraName: String = "",
    val at: Double,
    val scroll: Double? = null,
    val finished: Boolean? = null
) {
    /**
     * Joins sutra and date, e.g. "a" and "b" give "a/b".
     */
    val id: String get() = "$sutra/$date"
}
