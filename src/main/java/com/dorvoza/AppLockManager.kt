/*
 * Sets and checks the lock passwords. Setup derives a hash under a fresh salt and stores both.
 * verifyPassword re-derives a hash from the stored salt, compares it, and records whether the
 * duress password matched. LockRoute reads duressUnlocked right after an unlock to choose the
 * database, so verification must run before that read.
 */
package com.dorvoza

import android.content.Context
import android.util.Base64
import com.dorvoza.crypto.CryptoCore
import java.security.MessageDigest

/**
 * App password, optional duress password and the fingerprint switch, kept in the "lock_config"
 * preferences. Passwords are stored only as salted PBKDF2 hashes ("<name>_salt", "<name>_hash").
 */
class AppLockManager(context: Context) {

    enum class PasswordResult { MAIN, DURESS, WRONG }

    private val prefs = context.getSharedPreferences("lock_config", Context.MODE_PRIVATE)

    /** True after the duress password was the last one verified, so the decoy database opens. */
    var duressUnlocked = false
        private set

    fun setupPassword(password: String) = storeHash("password", password)

    fun setupDuressPassword(password: String) = storeHash("duress", password)

    fun setBiometricEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("biometric_enabled", enabled).apply()
    }

    fun isBiometricEnabled(): Boolean = prefs.getBoolean("biometric_enabled", false)

    /**
     * The main password is tried first, so if both are set to the same text the result is MAIN.
     * With nothing stored, both checks fail and the result is WRONG.
     */
    fun verifyPassword(password: String): PasswordResult {
        val result = when {
            matches("password", password) -> PasswordResult.MAIN
            matches("duress", password) -> PasswordResult.DURESS
            else -> PasswordResult.WRONG
        }
        // Every call overwrites the flag, so a later MAIN or WRONG result clears an earlier duress
        // unlock.
        duressUnlocked = result == PasswordResult.DURESS
        return result
    }

    private fun storeHash(name: String, password: String) {
        // Because each call draws a new salt, setting the same password twice still writes a
        // different hash.
        val salt = CryptoCore.generateSalt()
        prefs.edit()
            .putString("${name}_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("${name}_hash", Base64.encodeToString(CryptoCore.derivedDbKey(password, salt), Base64.NO_WRAP))
            .apply()
    }

    private fun matches(name: String, password: String): Boolean {
        val salt = prefs.getString("${name}_salt", null) ?: return false
        val hash = prefs.getString("${name}_hash", null) ?: return false
        val derived = CryptoCore.derivedDbKey(password, Base64.decode(salt, Base64.NO_WRAP))
        return MessageDigest.isEqual(derived, Base64.decode(hash, Base64.NO_WRAP))
    }
}
