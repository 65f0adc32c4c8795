/*
 * Records microphone audio into AAC files in the app's private voice_messages/outgoing folder and
 * reports the file path and elapsed time. start opens a new MediaRecorder, first tearing down any
 * running one, and stop ends it. recorder, currentOutput and startTimeMs are shared state that
 * stopInternal always clears. A failed recording has its file deleted, while a finished one keeps
 * its file for the caller.
 */
package com.dorvoza

import android.content.Context
import android.media.MediaRecorder
import java.io.File
import java.util.UUID
import kotlin.math.max

class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var currentOutput: File? = null
    private var startTimeMs: Long = 0L

    /**
     * Returns false instead of throwing, and any earlier recording still in progress is discarded
     * first.
     */
    fun start(): Boolean {
        return try {
            stopInternal(discardCurrentFile = true)

            val outputDir = File(context.filesDir, "voice_messages/outgoing")
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }

            val output = File(outputDir, "voice_${UUID.randomUUID()}.m4a")
            // MediaRecorder requires this order: source, output format, encoder settings, file,
            // prepare, then start; otherwise it throws.
            // Stored before it is set up, so a failed prepare or start below is released and its
            // file deleted by stopInternal.
            MediaRecorder().also { recorder = it; currentOutput = output }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(64000)
                setAudioSamplingRate(22050)
                setOutputFile(output.absolutePath)
                prepare()
                start()
            }

            startTimeMs = System.currentTimeMillis()
            true
        } catch (_: Exception) {
            stopInternal(discardCurrentFile = true)
            false
        }
    }

    fun stop(): RecordedVoice? {
        val output = currentOutput ?: return null
        return try {
            recorder?.stop()
            // Duration is wall-clock time since start, clamped to zero if the clock went
            // backwards.
            val durationMs = max(System.currentTimeMillis() - startTimeMs, 0L)
            stopInternal(discardCurrentFile = false)
            // A missing or zero-length file is removed and treated as no recording.
            if (!output.exists() || output.length() <= 0L) {
                output.delete()
                null
            } else {
                RecordedVoice(
                    filePath = output.absolutePath,
                    durationMs = durationMs
                )
            }
        } catch (_: Exception) {
            stopInternal(discardCurrentFile = true)
            null
        }
    }

    /**
     * Keeps the file of an unfinished recording on disk; only the recorder is freed.
     */
    fun release() {
        stopInternal(discardCurrentFile = false)
    }

    private fun stopInternal(discardCurrentFile: Boolean) {
        // Each call is wrapped separately, so a failing reset still lets release run.
        runCatching { recorder?.reset() }
        runCatching { recorder?.release() }
        recorder = null
        if (discardCurrentFile) {
            currentOutput?.delete()
        }
        currentOutput = null
        startTimeMs = 0L
    }
}
