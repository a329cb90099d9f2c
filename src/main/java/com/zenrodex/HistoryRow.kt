/*
 * Plain holder pairing a history entry with its play item and sutra.
 */
package com.zenrodex

class HistoryRow(
    val entry: HistoryEntry,
    val item: PlayItem,
    val sutra: Sutra,
)
