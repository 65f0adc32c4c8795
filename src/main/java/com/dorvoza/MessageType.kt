/*
 * Names the kinds of content a message can carry.
 */
package com.dorvoza

enum class MessageType { TEXT, IMAGE, AUDIO, FILE }
