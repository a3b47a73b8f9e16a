/*
 * Stand-in for Facebook Conceal's SharedPrefsBackedKeyChain (stubs/, see README): one random AES
 * key, made on first use and kept in SharedPreferences.
 */
package com.facebook.android.crypto.keychain

import android.content.Context
import android.util.Base64
import java.security.SecureRandom

class SharedPrefsBackedKeyChain(context: Context) {
    private val prefs = context.getSharedPreferences("crypto", Context.MODE_PRIVATE)

    fun cipherKey(): ByteArray {
        prefs.getString(KEY, null)?.let { return Base64.decode(it, Base64.NO_WRAP) }
        val key = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs.edit().putString(KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit()
        return key
    }

    private companion object {
        const val KEY = "cipher_key"
    }
}
