/*
 * Keeps one OkHttp WebSocket to the relay and mirrors its lifecycle in state. connect sets
 * CONNECTING and onOpen sets CONNECTED. Closing or failure sets DISCONNECTED after clearing the
 * socket, so connect can run again. Frames are JSON in both directions, and unreadable incoming
 * frames are dropped.
 */
package com.dorvoza

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The app's client of the relay at ServerConfig.wsUrl. It connects as the user's ID, reports its
 * state, sends frames and hands each received frame to onFrame (on OkHttp's thread).
 */
class DorvoZaWebSocket(private val userId: String, private val onFrame: (Frame) -> Unit) {

    enum class ConnectionState { CONNECTED, CONNECTING, DISCONNECTED }

    /** One relay frame; "to" addresses a user, and the relay fills in "from". */
    @Serializable
    data class Frame(
        val type: String,
        val to: String? = null,
        val from: String? = null,
        val id: String? = null,
        val content: String? = null,
        val timestamp: Long? = null,
        val nickname: String? = null,
        val signature: String? = null,
        val userId: String? = null,
        val online: Boolean? = null
    )

    /**
     * Without encodeDefaults, null fields are left out of outgoing JSON, so a check frame carries
     * only type and userId.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient()
    private var socket: WebSocket? = null
    private val mutableState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val state: StateFlow<ConnectionState> = mutableState

    fun connect() {
        // A second call does nothing while a socket exists, even if that socket is still
        // connecting.
        if (socket != null) return
        mutableState.value = ConnectionState.CONNECTING
        val request = Request.Builder().url("${ServerConfig.wsUrl}?userId=$userId").build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                mutableState.value = ConnectionState.CONNECTED
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { json.decodeFromString(Frame.serializer(), text) }.getOrNull()?.let(onFrame)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)
        })
    }

    /** False, and nothing sent, while the relay is not connected. */
    fun send(frame: Frame): Boolean =
        mutableState.value == ConnectionState.CONNECTED &&
            socket?.send(json.encodeToString(Frame.serializer(), frame)) == true

    private fun closed(webSocket: WebSocket) {
        // cancel releases the socket at once instead of finishing the close handshake.
        webSocket.cancel()
        // The identity check stops a late callback from an old socket from clearing or marking
        // down a newer connection.
        if (socket === webSocket) {
            socket = null
            mutableState.value = ConnectionState.DISCONNECTED
        }
    }
}
