/*
 * Turns voice recordings into JSON strings and back: the wire form carries the audio bytes as
 * Base64 text, and the local form carries a file path instead. Every decoder trims its input and
 * returns null rather than throwing on blank, malformed or undecodable data.
 */
package com.dorvoza

import android.util.Base64
import kotlinx.serialization.json.Json

object VoiceMessageCodec {

    /**
     * Unknown keys are skipped, so payloads with extra fields still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    fun encodeWire(bytes: ByteArray, durationMs: Long, format: String = "m4a"): String {
        val payload = VoiceWirePayload(
            format = format,
            durationMs = durationMs,
            dataBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        )
        return json.encodeToString(VoiceWirePayload.serializer(), payload)
    }

    fun decodeWire(raw: String): VoiceWirePayload? {
        val input = raw.trim()
        if (input.isBlank()) return null
        return runCatching {
            json.decodeFromString(VoiceWirePayload.serializer(), input)
        }.getOrNull()
    }

    /**
     * Null when either the JSON or its Base64 field fails to decode; NO_WRAP matches the unbroken
     * string that encodeWire writes.
     */
    fun decodeWireBytes(raw: String): ByteArray? {
        val payload = decodeWire(raw) ?: return null
        return runCatching {
            Base64.decode(payload.dataBase64, Base64.NO_WRAP)
        }.getOrNull()
    }

    fun encodeLocal(localPath: String, durationMs: Long, format: String = "m4a"): String {
        val payload = VoiceLocalPayload(
            format = format,
            durationMs = durationMs,
            localPath = localPath
        )
        return json.encodeToString(VoiceLocalPayload.serializer(), payload)
    }

    fun decodeLocal(raw: String): VoiceLocalPayload? {
        val input = raw.trim()
        if (input.isBlank()) return null
        return runCatching {
            json.decodeFromString(VoiceLocalPayload.serializer(), input)
        }.getOrNull()
    }
}
