/*
 * Serializable record of one downloaded PlayItem, its size and its download time.
 */
package com.zenrodex

import kotlinx.serialization.Serializable

@Serializable
data class DownloadRecord(val item: PlayItem, val audioKey: String? = null,
                          val bytes: Long, val downloadedAt: Long, val updatedAt: String? = null)
