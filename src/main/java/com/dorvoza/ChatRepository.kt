/*
 * Sits between the UI, the encrypted database and the relay socket. Outgoing messages are sent
 * first and then stored as SENT or FAILED. Incoming frames arrive on the socket's thread through
 * onFrame; they are stored, and the sender's key is emitted on updates. Contact checks pair an
 * outgoing "check" frame with a later "check_result" through userChecks. open must run before
 * messages flow, since it picks the database and starts the connection.
 */
package com.dorvoza

import android.content.Context
import com.dorvoza.crypto.CryptoCore
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Contacts and messages of the open database, carried through the relay. messageUpdates emits the
 * changed contact's key (or "" for all) whenever stored messages or contacts change.
 */
class ChatRepository(private val context: Context) {

    val identity = IdentityManager(context)
    @Volatile private var db = EncryptedDatabase(context)
    private val socket = DorvoZaWebSocket(identity.getUserId(), ::onFrame)
    /**
     * The buffer lets tryEmit succeed from any thread without suspending. Once 64 updates are
     * pending for a slow collector, tryEmit returns false and that update is dropped.
     */
    private val updates = MutableSharedFlow<String>(extraBufferCapacity = 64)
    private val userChecks = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    val messageUpdates: Flow<String> = updates
    val connectionState: StateFlow<DorvoZaWebSocket.ConnectionState> = socket.state

    /** Opens the database the unlock chose (the blank decoy after the duress password) and connects. */
    fun open(decoy: Boolean) {
        // Only the decoy path replaces the database; otherwise the one created at construction
        // stays in use.
        if (decoy) db = EncryptedDatabase(context, "dorvoza_decoy.db")
        socket.connect()
    }

    fun getDb(): EncryptedDatabase = db

    fun getAllContacts(): List<Contact> = db.getAllContacts()

    fun getContact(publicKey: String): Contact? = db.getContact(publicKey)

    fun getMessages(contactKey: String): List<ChatMessage> = db.getMessages(contactKey)

    fun addContact(userId: String, nickname: String?, signature: String?) {
        db.upsertContactProfile(userId, nickname, signature)
        updates.tryEmit(userId)
    }

    /** The nickname goes out only once one is set, so the peer never stores the placeholder. */
    fun sendMyProfile(userId: String) {
        socket.send(DorvoZaWebSocket.Frame(
            type = "profile", to = userId,
            nickname = identity.nickname.takeIf { identity.hasProfile }, signature = identity.signature
        ))
    }

    /** Asks the relay whether the user is connected; no answer within 5 s counts as false. */
    suspend fun verifyContactExists(userId: String): Boolean {
        val answer = CompletableDeferred<Boolean>()
        // Registered before the send, so a fast reply cannot arrive before its deferred exists.
        userChecks[userId] = answer
        try {
            if (!socket.send(DorvoZaWebSocket.Frame(type = "check", userId = userId))) return false
            return withTimeoutOrNull(5000) { answer.await() } ?: false
        } finally {
            // The two-argument remove deletes only this call's own deferred, leaving alone one put
            // there by a newer check for the same user.
            userChecks.remove(userId, answer)
        }
    }

    fun sendMessage(contactKey: String, text: String) {
        send(contactKey, MessageType.TEXT, text, CryptoCore.encryptMessage(text, contactKey))
    }

    fun sendVoiceMessage(contactKey: String, filePath: String, durationMs: Long) {
        val wire = VoiceMessageCodec.encodeWire(File(filePath).readBytes(), durationMs)
        send(contactKey, MessageType.AUDIO, VoiceMessageCodec.encodeLocal(filePath, durationMs), wire)
    }

    /** Wipes the open database (emergency destroy). */
    fun destroyAllData() {
        db.destroyAllData()
        updates.tryEmit("")
    }

    private fun send(contactKey: String, type: MessageType, stored: String, wire: String) {
        val id = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis() / 1000
        val sent = socket.send(DorvoZaWebSocket.Frame(
            type = type.name, to = contactKey, id = id, content = wire, timestamp = timestamp
        ))
        // The message is stored either way, so a send attempted while disconnected shows up as
        // FAILED in the chat.
        val status = if (sent) MessageStatus.SENT else MessageStatus.FAILED
        db.insertMessage(ChatMessage(id, contactKey, MessageDirection.SENT, type, stored, timestamp, status))
        updates.tryEmit(contactKey)
    }

    private fun onFrame(frame: DorvoZaWebSocket.Frame) {
        if (frame.type == "check_result") {
            // A missing online flag counts as offline.
            userChecks[frame.userId]?.complete(frame.online == true)
            return
        }
        val from = frame.from ?: return
        val content = frame.content
        when {
            // Profile frames are handled before the content check because they need no content.
            frame.type == "profile" -> db.upsertContactProfile(from, frame.nickname, frame.signature)
            content == null -> return
            frame.type == MessageType.TEXT.name ->
                receive(frame, from, MessageType.TEXT, CryptoCore.decryptMessage(content, identity.getUserId()))
            frame.type == MessageType.AUDIO.name -> {
                // Both decodes must succeed. If either fails, the frame is dropped without storing
                // or emitting anything.
                val wire = VoiceMessageCodec.decodeWire(content) ?: return
                val bytes = VoiceMessageCodec.decodeWireBytes(content) ?: return
                // Each incoming clip gets a random file name under filesDir, with the extension
                // taken from the wire format. mkdirs creates the folder on first use.
                val file = File(context.filesDir, "voice_messages/incoming/voice_${UUID.randomUUID()}.${wire.format}")
                file.parentFile?.mkdirs()
                file.writeBytes(bytes)
                receive(frame, from, MessageType.AUDIO, VoiceMessageCodec.encodeLocal(file.absolutePath, wire.durationMs, wire.format))
            }
            else -> return
        }
        updates.tryEmit(from)
    }

    private fun receive(frame: DorvoZaWebSocket.Frame, from: String, type: MessageType, stored: String) {
        // Missing relay fields are filled in locally: the current time in seconds and a random id.
        val timestamp = frame.timestamp ?: (System.currentTimeMillis() / 1000)
        db.insertMessage(ChatMessage(
            frame.id ?: UUID.randomUUID().toString(), from, MessageDirection.RECEIVED, type, stored,
            timestamp, MessageStatus.DELIVERED
        ))
    }
}
