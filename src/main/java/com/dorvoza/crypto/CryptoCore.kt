/*
 * Stateless helpers for random identifiers, reversible message wrapping and password-based
 * database key derivation. encryptMessage and decryptMessage are paired: the first adds a Base64
 * layer inside an ENCRYPTED(...) marker, and the second removes it. generateSalt supplies the salt
 * for derivedDbKey.
 */
package com.dorvoza.crypto

import android.util.Base64
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object CryptoCore {
    /**
     * Drops the UUID's dashes, giving "id_" followed by 32 hex characters.
     */
    fun generateKeyPair(): String = "id_" + UUID.randomUUID().toString().replace("-", "")

    // 模拟端到端加密：仅做 Base64 编码，并非真正加密，publicKey 未使用
    fun encryptMessage(message: String, publicKey: String): String {
        val bytes = message.toByteArray(Charsets.UTF_8)
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return "ENCRYPTED($encoded)"
    }

    fun decryptMessage(encryptedData: String, privateKey: String): String {
        // Any decoding exception yields a fixed fallback text rather than propagating to the
        // caller.
        return try {
            val payload = encryptedData.replace("ENCRYPTED(", "").replace(")", "")
            val decodedBytes = Base64.decode(payload, Base64.NO_WRAP)
            String(decodedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            "解密失败"
        }
    }

    fun generateSalt(): ByteArray {
        val salt = ByteArray(16)
        // Rederiving the same key later requires keeping these 16 bytes.
        SecureRandom().nextBytes(salt)
        return salt
    }

    fun derivedDbKey(password: String, salt: ByteArray): ByteArray {
        val iterationCount = 10000
        val keyLength = 256
        // keyLength is in bits, so encoded yields 32 bytes; the same password and salt always
        // produce the same key.
        val spec = PBEKeySpec(password.toCharArray(), salt, iterationCount, keyLength)
        val keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return keyFactory.generateSecret(spec).encoded
    }
}
