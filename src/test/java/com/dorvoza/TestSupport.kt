/*
 * Shared helpers for the Robolectric tests: a compose rule, a microphone shadow, a stub relay
 * process, a scripted peer and lock-screen steps. Relay.start runs before anything connects, and
 * it launches the node child only when nothing answers on the port. Peer talks to that relay over
 * its own WebSocket and queues incoming frames for next. unlock drives the UI until the connected
 * text appears.
 */
package com.dorvoza

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.Socket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

const val PASSWORD = "secret123"
const val DURESS = "decoy456"

val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Effects run on the test's main thread, as on a device, also when a flow is resumed from the
 * relay client's thread.
 */
fun appRule() = createEmptyComposeRule(StandardTestDispatcher())

/** The microphone's stand-in: recording writes [bytes] into the recorder's output file. */
@Implements(MediaRecorder::class)
class MicrophoneShadow : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        // Written after super.start, so the file holds the current bytes once recording begins;
        // with the empty default the file is empty.
        File(outputPath).writeBytes(bytes)
    }

    companion object {
        /**
         * Shared by all instances and kept between tests until reassigned, so a test sets it
         * before recording starts.
         */
        var bytes = byteArrayOf()
    }
}

/**
 * The stub relay (stubs/relay.js) at the port of -Ddorvoza.relayUrl, a child of this JVM shared by
 * all Robolectric sandboxes.
 */
object Relay {
    private val port = URI(ServerConfig.wsUrl).port

    /**
     * A plain TCP connect to localhost serves as the liveness check; any failure to connect counts
     * as down.
     */
    private fun up() = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    fun start() {
        if (up()) return
        val process = ProcessBuilder("node", "stubs/relay.js", port.toString()).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the child prints its first line, with stderr merged in, so start returns
        // only after the child has written output.
        process.inputStream.bufferedReader().readLine()
    }

    /**
     * Finds this JVM's children by command line, destroys them and waits for each to exit, so the
     * next start can launch a fresh one.
     */
    fun stop() = ProcessHandle.current().children()
        .filter { it.info().commandLine().orElse("").contains("relay.js") }
        .forEach { it.destroy(); it.onExit().join() }
}

/** A peer user played by the test through the relay. */
class Peer(val id: String = "id_" + "ab12".repeat(8)) {
    /**
     * Filled on OkHttp's listener thread and drained by next on the test thread.
     */
    private val frames = LinkedBlockingQueue<String>()
    private val socket: WebSocket

    init {
        Relay.start()
        val opened = LinkedBlockingQueue<Boolean>()
        socket = OkHttpClient().newWebSocket(Request.Builder().url("${ServerConfig.wsUrl}?userId=$id").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { opened.add(true) }
                override fun onMessage(webSocket: WebSocket, text: String) { frames.add(text) }
            })
        // Blocks the constructor for up to ten seconds until onOpen fires.
        opened.poll(10, TimeUnit.SECONDS)
    }

    fun send(frame: String) = socket.send(frame)

    /**
     * Takes the oldest queued frame, waiting up to ten seconds; if none arrives, poll returns null
     * and the !! throws.
     */
    fun next(): JsonObject = Json.parseToJsonElement(frames.poll(10, TimeUnit.SECONDS)!!).jsonObject

    /**
     * 1000 is the WebSocket normal-closure code.
     */
    fun close() = socket.close(1000, null)
}

/** Sets the lock passwords as onboarding does, so the next launch shows the lock screen. */
fun register(duress: Boolean = false) {
    AppLockManager(context).apply {
        setupPassword(PASSWORD)
        // The duress password is set only when asked, after the main one.
        if (duress) setupDuressPassword(DURESS)
    }
}

/** Launches MainActivity on the lock screen and unlocks it with the given password. */
fun ComposeTestRule.unlock(password: String = PASSWORD): ActivityScenario<MainActivity> {
    Relay.start()
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    onNodeWithText("密码").performTextInput(password)
    onNodeWithText("解锁").performClick()
    // Unlocking counts as done only once some node contains the connected text; waitUntil throws
    // after ten seconds.
    waitUntil(10_000) { onAllText("已连接").isNotEmpty() }
    return scenario
}

/**
 * Matches by substring, so any node whose text contains the argument is found; an empty list means
 * none.
 */
fun ComposeTestRule.onAllText(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes()

fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) { onAllText(text).isNotEmpty() }

/**
 * listFiles gives null when the directory is missing, which becomes an empty list.
 */
fun filesUnder(dir: String): List<File> = File(context.filesDir, dir).listFiles()?.toList().orEmpty()
