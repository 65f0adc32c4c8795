/*
 * Turns the user's contact card into JSON, and parses pasted or scanned text back into a card.
 * Only payloads whose type field equals CARD_TYPE are accepted.
 */
package com.dorvoza

import kotlinx.serialization.json.Json

/** Own contact card as JSON (the profile card's QR code) and back. */
object ContactCardCodec {

    private const val CARD_TYPE = "dorvoza_contact"

    private val json = Json {
        // Extra keys in a card are ignored rather than failing the parse.
        ignoreUnknownKeys = true
        // Properties left at their default values are still written, so the output always carries
        // every field.
        encodeDefaults = true
    }

    /** The nickname is left out while it is still the placeholder. */
    fun encode(identity: IdentityManager): String = json.encodeToString(
        ContactCardPayload.serializer(),
        ContactCardPayload(
            userId = identity.getUserId(),
            nickname = if (identity.hasProfile) identity.nickname else "",
            signature = identity.signature
        )
    )

    /** Null for anything that is not a contact card, such as a bare ID or other JSON. */
    fun decode(text: String): ContactCardPayload? =
        runCatching { json.decodeFromString(ContactCardPayload.serializer(), text.trim()) }
            .getOrNull()
            ?.takeIf { it.type == CARD_TYPE }
}
