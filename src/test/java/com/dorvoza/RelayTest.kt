/*
 * Robolectric tests of traffic over the relay, run against a test `Peer` that sends frames and
 * reads them back. They cover adding a contact, receiving a profile, text both ways, voice
 * recording and playback, too-short recordings, and the offline state. Frames are JSON objects
 * with `type`, `to`, `id` and `content` fields, and `field` reads one of them as a string. A
 * missing key throws at `!!`, which fails the test.
 */
package com.dorvoza

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dorvoza.crypto.CryptoCore
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicrophoneShadow::class])
class RelayTest {
    @get:Rule val rule = appRule()

    /**
     * This is read again each time it is used, so it gives the identity created by `register()` in
     * the current test.
     */
    private val ownId get() = IdentityManager(context).getUserId()

    private fun field(frame: kotlinx.serialization.json.JsonObject, key: String) = frame[key]!!.jsonPrimitive.content

    /**
     * Stores the peer as "Bob" before unlocking, so the chat list already shows the row to tap.
     * The empty-chat hint confirms that the chat opened.
     */
    private fun openChatWith(peer: Peer) {
        EncryptedDatabase(context).upsertContactProfile(peer.id, "Bob", "")
        register()
        rule.unlock()
        rule.onNodeWithText("Bob").performClick()
        rule.waitForText("发送第一条消息开始聊天")
    }

    /** Opens the chat with the peer and holds the record button for holdMs while the microphone hears audio. */
    private fun recordVoice(peer: Peer, audio: ByteArray, holdMs: Long) {
        // The permission is granted before the chat opens. The microphone shadow then supplies
        // `audio` as the recorded bytes.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChatWith(peer)
        MicrophoneShadow.bytes = audio
        rule.onNodeWithContentDescription("语音").performClick()
        // The sleep length sets the recording's length: 1100 ms gives a one-second label, and 0 ms
        // gives a recording that is refused as too short.
        Thread.sleep(holdMs)
        rule.onNodeWithContentDescription("语音").performClick()
    }

    private fun tryAdd(id: String, toast: String) {
        // Replaces the text instead of appending, so each attempt starts from an empty ID field.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(id)
        // The extra click-action matcher picks the button rather than the toolbar icon, which has
        // the same content description.
        rule.onNode(hasText("添加联系人") and hasClickAction()).performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == toast }
    }

    @Test
    fun addContactRefusesBadInputAndAddsConnectedUser() {
        register()
        rule.unlock()
        rule.onNodeWithContentDescription("添加联系人").performClick()
        tryAdd("not-an-id", "ID 格式不正确")
        tryAdd(ownId, "不能添加自己")
        // An ID with the right format but no live user on the relay is refused as unreachable, not
        // as malformed.
        tryAdd("id_" + "0".repeat(32), "该用户不存在或当前不可达")

        val peer = Peer()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Bob")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(peer.id)
        rule.onNode(hasText("添加联系人") and hasClickAction()).performClick()
        rule.waitForText("发送第一条消息开始聊天")
        rule.onNodeWithText("Bob").assertExists()
        assertEquals("Bob", EncryptedDatabase(context).getContact(peer.id)!!.nickname)
        // When a contact is added, the app sends its own profile first, tagged with its own ID in
        // `from`.
        val profile = peer.next()
        assertEquals("profile", field(profile, "type"))
        assertEquals(ownId, field(profile, "from"))
        peer.close()
    }

    @Test
    fun receivedProfileIsStoredIntoContacts() {
        val peer = Peer()
        register()
        rule.unlock()
        // The frame has no `from` field, yet the signature is stored under `peer.id`, so the
        // sender is worked out from the connection.
        peer.send("""{"type":"profile","to":"$ownId","nickname":"Carol","signature":"在路上"}""")
        rule.waitForText("Carol")
        assertEquals("在路上", EncryptedDatabase(context).getContact(peer.id)!!.signature)
        peer.close()
    }

    @Test
    fun textMessagesTravelBothWays() {
        val peer = Peer()
        openChatWith(peer)
        rule.onNode(hasSetTextAction()).performTextInput("你好")
        rule.onNodeWithContentDescription("发送").performClick()
        rule.waitForText("你好")
        val frame = peer.next()
        assertEquals("TEXT", field(frame, "type"))
        // The content is encrypted with the recipient's key, so the peer decrypts with its own ID.
        // Incoming text is encrypted with `ownId`.
        assertEquals("你好", CryptoCore.decryptMessage(field(frame, "content"), peer.id))
        assertEquals(MessageStatus.SENT, EncryptedDatabase(context).getMessages(peer.id).single().status)

        peer.send("""{"type":"TEXT","to":"$ownId","id":"m1","content":"${CryptoCore.encryptMessage("早上好", ownId)}"}""")
        rule.waitForText("早上好")
        assertEquals(MessageDirection.RECEIVED, EncryptedDatabase(context).getMessages(peer.id).last().direction)
        peer.close()
    }

    @Test
    fun voiceMessagesAreSentReceivedAndPlayed() {
        val peer = Peer()
        val audio = byteArrayOf(1, 2, 3, 4, 5)
        recordVoice(peer, audio, 1100)
        rule.waitForText("语音 00:01")
        val frame = peer.next()
        assertEquals("AUDIO", field(frame, "type"))
        assertArrayEquals(audio, VoiceMessageCodec.decodeWireBytes(field(frame, "content")))

        // The voice payload is itself JSON, so its quotes are escaped before it is placed inside
        // the frame's `content` string.
        val reply = VoiceMessageCodec.encodeWire(byteArrayOf(9, 8, 7), 3000).replace("\"", "\\\"")
        peer.send("""{"type":"AUDIO","to":"$ownId","id":"v1","content":"$reply"}""")
        rule.waitForText("语音 00:03")
        // Incoming audio is decoded back to raw bytes and written to a single file under
        // voice_messages/incoming.
        val received = filesUnder("voice_messages/incoming").single()
        assertArrayEquals(byteArrayOf(9, 8, 7), received.readBytes())
        assertEquals(MessageType.AUDIO, EncryptedDatabase(context).getMessages(peer.id).last().type)

        // Gives the shadow player a 3000 ms length for that file path, and the listener keeps the
        // player so it can be checked after the tap.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(received.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        var player: android.media.MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        // Picks the play control as the first clickable node beside the "语音 00:03" label.
        rule.onAllNodes(hasClickAction() and androidx.compose.ui.test.hasAnySibling(hasText("语音 00:03")))[0].performClick()
        rule.waitForIdle()
        assertTrue(shadowOf(player!!).isReallyPlaying)
        peer.close()
    }

    @Test
    fun tooShortRecordingIsRefused() {
        val peer = Peer()
        recordVoice(peer, byteArrayOf(1), 0)
        // A zero-length hold must show the "too short or failed" toast and save no message.
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "录音太短或录音失败" }
        assertTrue(EncryptedDatabase(context).getMessages(peer.id).isEmpty())
        peer.close()
    }

    @Test
    fun connectionStateFollowsRelayAndOfflineMessagesFail() {
        val bob = "id_" + "b".repeat(32)
        EncryptedDatabase(context).use { it.upsertContactProfile(bob, "Bob", "") }
        register()
        rule.unlock()
        // Stopping the relay must switch the status to "未连接". A message sent while offline is
        // still shown, but it is stored as FAILED.
        Relay.stop()
        try {
            rule.waitForText("未连接")
            rule.onNodeWithText("Bob").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("在吗")
            rule.onNodeWithContentDescription("发送").performClick()
            rule.waitForText("在吗")
            assertEquals(MessageStatus.FAILED, EncryptedDatabase(context).use { it.getMessages(bob).single().status })
        } finally {
            // The relay is restarted even when an assertion fails, so later tests still have a
            // running server.
            Relay.start()
        }
    }
}
