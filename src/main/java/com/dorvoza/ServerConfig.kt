package com.dorvoza

object ServerConfig {
    const val SERVER_URL = "wss://chat-relay.example"
    const val WS_PATH = "/ws"

    val wsUrl: String get() = "$SERVER_URL$WS_PATH"
}
