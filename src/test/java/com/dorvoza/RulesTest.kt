/*
 * Unit tests that run without the UI. They check the database rules for profiles, message limits,
 * expiry, wiping and the version-1 upgrade, and they check the voice and contact-card codecs,
 * `CryptoCore` and the avatar rules of `IdentityManager`. Each database test opens
 * `EncryptedDatabase` in `use`, so it is closed when the test ends.
 */
package com.dorvoza

import android.database.sqlite.SQLiteDatabase
import com.dorvoza.crypto.CryptoCore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val key = "id_" + "a".repeat(32)
    /**
     * The time is in seconds, matching the message timestamps and `burnAt` values that the
     * database compares against.
     */
    private val now = System.currentTimeMillis() / 1000

    private fun message(id: String, contact: String = key, timestamp: Long = now, burnAt: Long? = null) =
        ChatMessage(id, contact, MessageDirection.SENT, MessageType.TEXT, "m$id", timestamp, MessageStatus.SENT, null, burnAt)

    @Test
    fun databaseMergesProfiles() = EncryptedDatabase(context).use { db ->
        db.upsertContactProfile(key, "  ", null)
        // A blank nickname falls back to the key's first 12 characters plus "...": "id_" and nine
        // 'a's.
        assertEquals("id_aaaaaaaaa...", db.getContact(key)!!.nickname)
        db.upsertContactProfile(key, " Bob ", " hi ")
        db.insertMessage(message("1"))
        // Null fields keep the stored values. The inserted message's timestamp becomes
        // `lastMessageAt`.
        db.upsertContactProfile(key, null, null)
        val bob = db.getContact(key)!!
        assertEquals("Bob" to "hi", bob.nickname to bob.signature)
        assertEquals(now, bob.lastMessageAt)
        // An empty nickname is ignored and keeps "Bob", but a blank signature clears it to "".
        db.upsertContactProfile(key, "", "  ")
        assertEquals("Bob" to "", db.getContact(key)!!.let { it.nickname to it.signature })
    }

    @Test
    fun databaseKeepsNewestMessagesInOrderAndLastPerContact() = EncryptedDatabase(context).use { db ->
        for (i in 1..120) db.insertMessage(message("$i", timestamp = i.toLong()))
        db.insertMessage(message("other", contact = "id_other", timestamp = 5))
        // After 120 inserts with timestamps 1 to 120, only the newest 50 (71 to 120) are returned,
        // oldest first. `getLastMessages` maps each contact to its newest message.
        assertEquals((71..120).map { "$it" }, db.getMessages(key).map { it.id })
        assertEquals(mapOf(key to "120", "id_other" to "other"), db.getLastMessages().mapValues { it.value.id })
    }

    @Test
    fun databaseDeletesExpiredAndAllData() = EncryptedDatabase(context).use { db ->
        db.upsertContactProfile(key, "Bob", "")
        db.insertMessage(message("old", burnAt = now - 10))
        db.insertMessage(message("later", burnAt = now + 600))
        db.insertMessage(message("kept"))
        db.insertMessage(message("other", contact = "id_other"))
        // Only "old" has `burnAt` in the past. "later" is 600 s ahead, and "kept" has no burn
        // time.
        assertEquals(listOf("old"), db.getExpiredMessages())
        db.deleteMessage("old")
        assertEquals(setOf("later", "kept"), db.getMessages(key).map { it.id }.toSet())
        db.deleteAllMessages(key)
        // Deleting all of one contact's messages removes that contact from `getLastMessages`,
        // leaving only "id_other".
        assertEquals(listOf("id_other"), db.getLastMessages().keys.toList())
        db.destroyAllData()
        assertTrue(db.getAllContacts().isEmpty() && db.getLastMessages().isEmpty())
    }

    @Test
    fun databaseUpgradesVersion1() {
        // Creates a version-1 `contacts` table with no signature column, using the platform
        // `SQLiteDatabase`, before `EncryptedDatabase` first opens the file.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dorvoza.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE contacts (public_key TEXT PRIMARY KEY, nickname TEXT, created_at INTEGER NOT NULL, last_message_at INTEGER)")
            it.execSQL("INSERT INTO contacts VALUES ('$key', 'Old', 1, NULL)")
            it.version = 1
        }
        EncryptedDatabase(context).use { db ->
            assertEquals(Contact(key, "Old", "", 1, null), db.getContact(key))
            assertEquals(2, db.readableDatabase.version)
        }
    }

    @Test
    fun voiceCodecRoundTripsAndRefusesBadInput() {
        val wire = VoiceMessageCodec.encodeWire(byteArrayOf(0, 1, -1), 1500, "ogg")
        assertArrayEquals(byteArrayOf(0, 1, -1), VoiceMessageCodec.decodeWireBytes(wire))
        assertEquals(1500L to "ogg", VoiceMessageCodec.decodeWire(wire)!!.let { it.durationMs to it.format })
        val local = VoiceMessageCodec.decodeLocal(VoiceMessageCodec.encodeLocal("/a.m4a", 900))!!
        assertEquals(VoiceLocalPayload(durationMs = 900, localPath = "/a.m4a"), local)
        // Unknown JSON keys such as "extra" are ignored. Blank input, non-JSON input and objects
        // missing required fields all decode to null instead of throwing.
        assertEquals(5L, VoiceMessageCodec.decodeLocal("""{"durationMs":5,"localPath":"/b","extra":1}""")!!.durationMs)
        for (bad in listOf(" ", "not json", """{"durationMs":1}""")) {
            assertNull(VoiceMessageCodec.decodeWire(bad))
            assertNull(VoiceMessageCodec.decodeLocal(bad))
        }
        // A `dataBase64` value of one character can't be base64-decoded, so `decodeWireBytes`
        // returns null.
        assertNull(VoiceMessageCodec.decodeWireBytes("""{"durationMs":1,"dataBase64":"A"}"""))
    }

    @Test
    fun cryptoRoundTripsAndFails() {
        assertEquals("你好 (1)", CryptoCore.decryptMessage(CryptoCore.encryptMessage("你好 (1)", key), key))
        // Undecryptable input returns the text "解密失败" instead of throwing.
        assertEquals("解密失败", CryptoCore.decryptMessage("ENCRYPTED(A)", key))
        val salt = CryptoCore.generateSalt()
        assertEquals(16, salt.size)
        // Key derivation gives the same result for the same password and salt, and a different one
        // when only the password changes.
        assertArrayEquals(CryptoCore.derivedDbKey("pw", salt), CryptoCore.derivedDbKey("pw", salt))
        assertFalse(CryptoCore.derivedDbKey("pw", salt).contentEquals(CryptoCore.derivedDbKey("pw2", salt)))
        assertTrue(CryptoCore.generateKeyPair().matches(Regex("id_[0-9a-f]{32}")))
    }

    @Test
    fun contactCardCodecTellsCardsApart() {
        val identity = IdentityManager(context)
        // A fresh identity encodes to a card whose nickname is the payload's default and whose
        // signature is empty.
        assertEquals(ContactCardPayload(userId = identity.getUserId(), signature = ""), ContactCardCodec.decode(ContactCardCodec.encode(identity)))
        identity.updateProfile("Zoe", "hi", 2)
        assertEquals("Zoe", ContactCardCodec.decode(ContactCardCodec.encode(identity))!!.nickname)
        // A bare ID string and a card with another `type` are both rejected. Surrounding spaces
        // and a missing `type` are still accepted.
        assertNull(ContactCardCodec.decode(key))
        assertNull(ContactCardCodec.decode("""{"type":"other","userId":"$key"}"""))
        assertEquals(key, ContactCardCodec.decode(""" {"userId":"$key"} """)!!.userId)
    }

    @Test
    fun identityAvatarRules() {
        val identity = IdentityManager(context)
        // With no chosen colour, the index is the user ID's first character code modulo 6.
        assertEquals(identity.getUserId().first().code % 6, identity.getAvatarColorIndex())
        assertEquals(identity.getUserId().take(1).uppercase(), identity.getAvatarLetter())
        identity.setAvatarColorIndex(-1)
        // Chosen indexes wrap modulo 6: -1 becomes 5 and 9 becomes 3.
        assertEquals(5, identity.getAvatarColorIndex())
        identity.updateProfile("未设置昵称", "", 9)
        assertEquals(3, identity.getAvatarColorIndex())
        // The "未设置昵称" placeholder counts as no nickname, so the letter falls back to the ID's
        // first character, uppercased.
        assertEquals(identity.getUserId().take(1).uppercase(), identity.getAvatarLetter())
        identity.nickname = "小明"
        assertEquals("小", identity.getAvatarLetter())
    }
}
