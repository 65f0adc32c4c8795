package com.dorvoza

/**
 * A stored message; timestamp and burnAt are epoch seconds, the burn fields are null when unset.
 */
data class ChatMessage(
    val id: String,
    val contactKey: String,
    val direction: MessageDirection,
    val type: MessageType,
    val content: String,
    val timestamp: Long,
    val status: MessageStatus,
    val burnAfterSeconds: Int? = null,
    val burnAt: Long? = null
)
