/*
 * Serializable record of sutras and members, with optional purge entries and a purge-all flag.
 */
package com.zenrodex

import kotlinx.serialization.Serializable

/**
 * Only sutras must be present when decoding; omitted fields take their defaults.
 */
@Serializable
data class MemberIndex(
    val sutras:     List<String>,
    val members:    List<String> = emptyList(),
    val purge:      List<Purge>  = emptyList(),
    val purgeAll:   Boolean      = false,
) {
    @Serializable data class Purge(val id: String, val at: String)
}
