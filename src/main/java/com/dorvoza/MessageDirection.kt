/*
 * Tells whether a message went out from this user or came in.
 */
package com.dorvoza

enum class MessageDirection { SENT, RECEIVED }
