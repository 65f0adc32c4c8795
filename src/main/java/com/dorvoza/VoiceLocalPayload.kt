/*
 * Serializable voice message record naming a local audio file and duration.
 */
package com.dorvoza

import kotlinx.serialization.Serializable

@Serializable
data class VoiceLocalPayload(
    val version: Int = 1,
    val format: String = "m4a",
    val durationMs: Long,
    val localPath: String
)
