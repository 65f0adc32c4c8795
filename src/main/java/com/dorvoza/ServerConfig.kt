package com.dorvoza

object ServerConfig {
    const val SERVER_URL = "wss://chat-relay.example"
    const val WS_PATH = "/ws"

    /** The system property "dorvoza.relayUrl" points the app at another relay (the stub here). */
    val wsUrl: String get() = System.getProperty("dorvoza.relayUrl") ?: "$SERVER_URL$WS_PATH"
}
