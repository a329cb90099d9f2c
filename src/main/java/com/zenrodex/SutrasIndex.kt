/*
 * Serializable wrapper holding the list of sutras as plain strings.
 */
package com.zenrodex

import kotlinx.serialization.Serializable

@Serializable
data class SutrasIndex(val sutras: List<String>)
