/*
 * Local SQLite store for contacts, messages, crypto keys and sessions. Each message points to a
 * contact by contact_key. Both insert methods replace any row that has the same primary key, so
 * writing a contact or message again overwrites it. Read paths map rows into Contact and
 * ChatMessage objects: stored zero or NULL numbers come back as null, and a blank nickname comes
 * back as a shortened key. Enum fields are stored as ordinals, and times are compared as epoch
 * seconds.
 */
package com.dorvoza

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 本地数据库 — 联系人、消息、密钥与会话存储在设备本地
 */
class EncryptedDatabase(context: Context, dbName: String = "dorvoza.db") :
    SQLiteOpenHelper(context, dbName, null, DATABASE_VERSION) {

    companion object {
        /**
         * onCreate builds the version 2 schema directly, signature column included, so onUpgrade
         * only runs for databases created at a lower version.
         */
        const val DATABASE_VERSION = 2

        const val TABLE_CONTACTS = "contacts"
        const val TABLE_MESSAGES = "messages"
        const val TABLE_CRYPTO_KEYS = "crypto_keys"
        const val TABLE_SESSIONS = "sessions"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE $TABLE_CONTACTS (
                public_key TEXT PRIMARY KEY,
                nickname TEXT,
                signature TEXT,
                created_at INTEGER NOT NULL,
                last_message_at INTEGER
            )
        """)

        // direction, msg_type and status hold enum ordinals written by insertMessage. burn_at is
        // compared with the current epoch second in getExpiredMessages.
        db.execSQL("""
            CREATE TABLE $TABLE_MESSAGES (
                id TEXT PRIMARY KEY,
                contact_key TEXT NOT NULL,
                direction INTEGER NOT NULL,
                msg_type INTEGER NOT NULL,
                content TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                status INTEGER NOT NULL,
                burn_after INTEGER,
                burn_at INTEGER,
                FOREIGN KEY (contact_key) REFERENCES $TABLE_CONTACTS(public_key)
            )
        """)

        // Serves getMessages, which filters by contact_key and sorts by timestamp.
        db.execSQL("CREATE INDEX idx_messages_contact ON $TABLE_MESSAGES(contact_key, timestamp)")

        // There is no primary key here, so duplicate key rows can coexist. In this class only
        // destroyAllData touches this table.
        db.execSQL("""
            CREATE TABLE $TABLE_CRYPTO_KEYS (
                key_type TEXT NOT NULL,
                key_id INTEGER,
                public_key BLOB NOT NULL,
                private_key BLOB NOT NULL,
                created_at INTEGER NOT NULL
            )
        """)

        db.execSQL("""
            CREATE TABLE $TABLE_SESSIONS (
                contact_key TEXT PRIMARY KEY,
                session_state BLOB NOT NULL,
                updated_at INTEGER NOT NULL
            )
        """)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each step checks oldVersion, so a database skipping several versions applies every step
        // it lacks. A version 1 contact gets an empty-string signature instead of NULL.
        if (oldVersion < 2) {
            // v1 -> v2: contacts 表新增 signature 字段
            db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN signature TEXT")
            // 为已有联系人设置默认签名
            db.execSQL("UPDATE $TABLE_CONTACTS SET signature = '' WHERE signature IS NULL")
        }
    }

    // ── 联系人操作 ──

    fun insertContact(contact: Contact) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("public_key", contact.publicKey)
            put("nickname", contact.nickname)
            put("signature", contact.signature)
            put("created_at", contact.createdAt)
            put("last_message_at", contact.lastMessageAt)
        }
        // CONFLICT_REPLACE removes the existing row with the same public_key and inserts this one.
        // Every column is overwritten, including last_message_at, with whatever the Contact holds.
        db.insertWithOnConflict(TABLE_CONTACTS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getContact(publicKey: String): Contact? {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM $TABLE_CONTACTS WHERE public_key = ? LIMIT 1",
            arrayOf(publicKey)
        )
        var contact: Contact? = null
        if (cursor.moveToFirst()) {
            val key = cursor.getString(cursor.getColumnIndexOrThrow("public_key"))
            // A NULL nickname comes back from getString as null, and orEmpty turns it into "" so
            // the blank check below covers both cases.
            val nickname = cursor.getString(cursor.getColumnIndexOrThrow("nickname")).orEmpty()
            // A blank nickname is shown as the first 12 key characters plus "...". For example,
            // key "ABCDEFGHIJKLMNOP" becomes "ABCDEFGHIJKL...". This is only a display value and
            // is not written back.
            val resolvedNickname = if (nickname.isBlank()) {
                "${key.take(12)}..."
            } else {
                nickname
            }
            contact = Contact(
                publicKey = key,
                nickname = resolvedNickname,
                signature = cursor.getString(cursor.getColumnIndexOrThrow("signature")).orEmpty(),
                createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                lastMessageAt = cursor.getLong(cursor.getColumnIndexOrThrow("last_message_at"))
                    .takeIf { it != 0L }
            )
        }
        cursor.close()
        return contact
    }

    fun getAllContacts(): List<Contact> {
        val db = readableDatabase
        // SQLite sorts NULL below every value, so with DESC the contacts that have no messages
        // come last.
        val cursor = db.rawQuery(
            "SELECT * FROM $TABLE_CONTACTS ORDER BY last_message_at DESC",
            null
        )
        val contacts = mutableListOf<Contact>()
        while (cursor.moveToNext()) {
            val key = cursor.getString(cursor.getColumnIndexOrThrow("public_key"))
            val nickname = cursor.getString(cursor.getColumnIndexOrThrow("nickname")).orEmpty()
            val resolvedNickname = if (nickname.isBlank()) {
                "${key.take(12)}..."
            } else {
                nickname
            }
            contacts.add(Contact(
                publicKey = key,
                nickname = resolvedNickname,
                signature = cursor.getString(cursor.getColumnIndexOrThrow("signature")).orEmpty(),
                createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                lastMessageAt = cursor.getLong(cursor.getColumnIndexOrThrow("last_message_at"))
                    .takeIf { it != 0L }
            ))
        }
        cursor.close()
        return contacts
    }

    fun upsertContactProfile(publicKey: String, nickname: String?, signature: String?) {
        // Reading the current row first lets missing arguments keep their stored values. The
        // nickname read here may already be the shortened-key placeholder, and in that case the
        // placeholder is saved.
        val existing = getContact(publicKey)
        // A nickname is used only if it is non-blank after trimming. A null or blank one falls
        // back to the existing nickname, then to the placeholder.
        val mergedNickname = nickname?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: existing?.nickname
            ?: "${publicKey.take(12)}..."
        // Any non-null signature replaces the stored one, even if it is empty after trimming, so "
        // " clears it. Only null keeps the existing signature.
        val mergedSignature = signature?.trim() ?: existing?.signature ?: ""

        insertContact(
            Contact(
                publicKey = publicKey,
                nickname = mergedNickname,
                signature = mergedSignature,
                createdAt = existing?.createdAt ?: (System.currentTimeMillis() / 1000),
                lastMessageAt = existing?.lastMessageAt
            )
        )
    }

    // ── 消息操作 ──

    fun insertMessage(message: ChatMessage) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("id", message.id)
            put("contact_key", message.contactKey)
            // Ordinals are read back by index in cursorToChatMessage, so reordering enum entries
            // changes what stored rows mean.
            put("direction", message.direction.ordinal)
            put("msg_type", message.type.ordinal)
            put("content", message.content)
            put("timestamp", message.timestamp)
            put("status", message.status.ordinal)
            put("burn_after", message.burnAfterSeconds)
            put("burn_at", message.burnAt)
        }
        db.insertWithOnConflict(TABLE_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE)

        // 更新联系人最后消息时间
        db.execSQL(
            "UPDATE $TABLE_CONTACTS SET last_message_at = ? WHERE public_key = ?",
            arrayOf<Any>(message.timestamp, message.contactKey)
        )
    }

    fun getMessages(contactKey: String, limit: Int = 50): List<ChatMessage> {
        val db = readableDatabase
        // Sorting newest first and then applying LIMIT picks the latest messages. With limit 50
        // and 120 stored, these are messages 71 to 120.
        val cursor = db.rawQuery(
            "SELECT * FROM $TABLE_MESSAGES WHERE contact_key = ? ORDER BY timestamp DESC LIMIT ?",
            arrayOf(contactKey, limit.toString())
        )
        val messages = mutableListOf<ChatMessage>()
        while (cursor.moveToNext()) {
            messages.add(cursorToChatMessage(cursor))
        }
        cursor.close()
        // Reversed so callers get the messages oldest first.
        return messages.reversed()
    }

    fun getLastMessages(): Map<String, ChatMessage> {
        val result = mutableMapOf<String, ChatMessage>()
        val db = readableDatabase
        // The subquery finds each contact's newest timestamp. If two messages share that
        // timestamp, both rows come back, and the map below keeps whichever the cursor returns
        // last.
        val cursor = db.rawQuery("""
            SELECT m.* FROM $TABLE_MESSAGES m
            INNER JOIN (
                SELECT contact_key, MAX(timestamp) as max_ts
                FROM $TABLE_MESSAGES GROUP BY contact_key
            ) latest ON m.contact_key = latest.contact_key AND m.timestamp = latest.max_ts
        """, null)
        while (cursor.moveToNext()) {
            val msg = cursorToChatMessage(cursor)
            result[msg.contactKey] = msg
        }
        cursor.close()
        return result
    }

    fun deleteMessage(messageId: String) {
        val db = writableDatabase
        db.delete(TABLE_MESSAGES, "id = ?", arrayOf(messageId))
    }

    fun deleteAllMessages(contactKey: String) {
        val db = writableDatabase
        db.delete(TABLE_MESSAGES, "contact_key = ?", arrayOf(contactKey))
    }

    fun getExpiredMessages(): List<String> {
        // burn_at must hold epoch seconds, because it is compared with this value.
        val now = System.currentTimeMillis() / 1000
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT id FROM $TABLE_MESSAGES WHERE burn_at IS NOT NULL AND burn_at <= ?",
            arrayOf(now.toString())
        )
        val ids = mutableListOf<String>()
        while (cursor.moveToNext()) {
            // Index 0 is id, the only selected column.
            ids.add(cursor.getString(0))
        }
        cursor.close()
        return ids
    }

    /** 安全销毁所有数据 */
    fun destroyAllData() {
        val db = writableDatabase
        db.execSQL("DELETE FROM $TABLE_MESSAGES")
        db.execSQL("DELETE FROM $TABLE_CONTACTS")
        db.execSQL("DELETE FROM $TABLE_CRYPTO_KEYS")
        db.execSQL("DELETE FROM $TABLE_SESSIONS")
        // VACUUM rebuilds the database file, which drops the free pages that still held the
        // deleted rows.
        db.execSQL("VACUUM")
    }

    /**
     * Expects a row with every messages column, as selected by SELECT * or m.*. An ordinal beyond
     * an enum's entries throws. burn_after and burn_at map NULL or 0 to null.
     */
    private fun cursorToChatMessage(cursor: Cursor): ChatMessage {
        return ChatMessage(
            id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
            contactKey = cursor.getString(cursor.getColumnIndexOrThrow("contact_key")),
            direction = MessageDirection.entries[cursor.getInt(cursor.getColumnIndexOrThrow("direction"))],
            type = MessageType.entries[cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"))],
            content = cursor.getString(cursor.getColumnIndexOrThrow("content")),
            timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
            status = MessageStatus.entries[cursor.getInt(cursor.getColumnIndexOrThrow("status"))],
            burnAfterSeconds = cursor.getInt(cursor.getColumnIndexOrThrow("burn_after")).takeIf { it != 0 },
            burnAt = cursor.getLong(cursor.getColumnIndexOrThrow("burn_at")).takeIf { it != 0L }
        )
    }
}
