/*
 * Names the states a message can be in, from sending to read, or failed.
 */
package com.dorvoza

enum class MessageStatus { SENDING, SENT, DELIVERED, READ, FAILED }
