/*
 * Holds a recorded voice clip's file path, its length in milliseconds and its format, which
 * defaults to m4a.
 */
package com.dorvoza

data class RecordedVoice(
    val filePath: String,
    val durationMs: Long,
    val format: String = "m4a"
)
