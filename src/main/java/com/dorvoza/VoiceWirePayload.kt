/*
 * Serializable voice clip record carrying Base64 audio data, its duration in milliseconds and a
 * format label.
 */
package com.dorvoza

import kotlinx.serialization.Serializable

@Serializable
data class VoiceWirePayload(
    val version: Int = 1,
    val format: String = "m4a",
    val durationMs: Long,
    val dataBase64: String,
)
