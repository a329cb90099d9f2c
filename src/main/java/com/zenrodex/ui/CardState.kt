/*
 * Immutable card playback snapshot: whether playing, current time, and duration.
 */
package com.zenrodex.ui

internal data class CardState(val playing: Boolean, val time: Double, val duration: Double)
