/*
 * Serializable contact card whose type tag and version have defaults, so only userId must be
 * supplied.
 */
package com.dorvoza

import kotlinx.serialization.Serializable

@Serializable
data class ContactCardPayload(
    val type: String = "dorvoza_contact",
    val version: Int = 1,
    val userId: String,
    val nickname: String = "",
    val signature: String? = null
)
