/*
 * Stand-in for Facebook Conceal's Crypto (stubs/, see README): Conceal's cipher is a native library
 * that does not load on this JVM. Only what Preferences calls, with AES-GCM from javax.crypto: a
 * random IV before the ciphertext, the entity's name as associated data, so a value that was
 * altered, or made for another entity, fails to decrypt.
 */
package com.facebook.crypto

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain
import com.facebook.crypto.util.SystemNativeCryptoLibrary
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class Crypto(private val keyChain: SharedPrefsBackedKeyChain, @Suppress("UNUSED_PARAMETER") nativeLibrary: SystemNativeCryptoLibrary) {

    fun encrypt(plain: ByteArray, entity: Entity): ByteArray {
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        return iv + cipher(Cipher.ENCRYPT_MODE, iv, entity).doFinal(plain)
    }

    fun decrypt(data: ByteArray, entity: Entity): ByteArray =
        cipher(Cipher.DECRYPT_MODE, data.copyOf(IV_LENGTH), entity).doFinal(data, IV_LENGTH, data.size - IV_LENGTH)

    private fun cipher(mode: Int, iv: ByteArray, entity: Entity) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(keyChain.cipherKey(), "AES"), GCMParameterSpec(128, iv))
        updateAAD(entity.name.toByteArray(Charsets.UTF_8))
    }

    private companion object {
        const val IV_LENGTH = 12
    }
}
