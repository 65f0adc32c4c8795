package com.dorvoza

/**
 * A contact row; timestamps are epoch seconds, and lastMessageAt is null until a message is stored.
 */
data class Contact(
    val publicKey: String,
    val nickname: String,
    val signature: String,
    val createdAt: Long,
    val lastMessageAt: Long? = null
)
