/*
 * Keeps the local user's identity and profile in the private "identity" preferences. getUserId
 * makes and stores an id on its first call and returns the stored one after that. did, getShortId,
 * the avatar color fallback and the avatar letter all go through getUserId, so reading any of them
 * can create the id. Nickname, signature and avatar color are read and written straight through
 * the preferences, and updateProfile writes all three.
 */
package com.dorvoza

import android.content.Context
import com.dorvoza.crypto.CryptoCore
import java.util.Locale

class IdentityManager(context: Context) {

    private val prefs = context.getSharedPreferences("identity", Context.MODE_PRIVATE)

    fun getUserId(): String {
        val existing = prefs.getString("user_id", null)
        // A blank stored value counts as absent, so a new id is generated and overwrites it.
        if (!existing.isNullOrBlank()) return existing
        val generated = CryptoCore.generateKeyPair()
        prefs.edit().putString("user_id", generated).apply()
        return generated
    }

    fun getShortId(): String {
        val id = getUserId()
        return id.take(12) + "..."
    }

    fun isRegistered(): Boolean {
        return prefs.contains("user_id")
    }

    // ── Profile ──

    var nickname: String
        get() = prefs.getString("nickname", null) ?: "未设置昵称"
        set(value) { prefs.edit().putString("nickname", value).apply() }

    var signature: String
        get() = prefs.getString("signature", null) ?: ""
        set(value) { prefs.edit().putString("signature", value).apply() }

    fun getAvatarColorIndex(): Int {
        // With no stored color, the id's first character code picks the color; a code of 65 gives
        // 65 % 6 = 5.
        val fallback = getUserId().firstOrNull()?.code ?: 0
        val idx = prefs.getInt("avatar_color", fallback)
        // The double modulo maps negatives into 0..5, so -1 gives ((-1 % 6) + 6) % 6 = 5.
        return ((idx % AVATAR_COLOR_COUNT) + AVATAR_COLOR_COUNT) % AVATAR_COLOR_COUNT
    }

    fun setAvatarColorIndex(index: Int) {
        val clamped = ((index % AVATAR_COLOR_COUNT) + AVATAR_COLOR_COUNT) % AVATAR_COLOR_COUNT
        prefs.edit().putInt("avatar_color", clamped).apply()
    }

    fun updateProfile(nickname: String, signature: String, colorIndex: Int) {
        this.nickname = nickname
        this.signature = signature
        setAvatarColorIndex(colorIndex)
    }

    val did: String
        get() = getUserId()

    val region: String
        get() = Locale.getDefault().displayCountry

    fun getAvatarLetter(): String {
        val name = nickname
        // The placeholder nickname counts as unset, so the letter falls back to the id's first
        // character.
        return if (name.isNotEmpty() && name != "未设置昵称") name.first().toString()
        else getUserId().take(1).uppercase()
    }

    val hasProfile: Boolean
        get() = prefs.contains("nickname")

    companion object {
        // Number of avatar colors; indices wrap into this range.
        private const val AVATAR_COLOR_COUNT = 6
    }
}
