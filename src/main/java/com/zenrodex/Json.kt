package com.zenrodex

import kotlinx.serialization.json.Json

/** The app's shared Json: server and stored data may carry fields this app does not read. */
val json = Json { ignoreUnknownKeys = true }
