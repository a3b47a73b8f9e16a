/*
 * Reads and writes typed values in one private SharedPreferences file whose name is a string
 * resource, with keys also given as resource ids. Strings can be stored encrypted with Conceal,
 * using a SharedPreferences-backed keychain and a fixed Entity. The ciphertext bytes are kept as
 * an ISO-8859-1 string, which maps each byte to one char and back unchanged (byte 0xE9 becomes
 * U+00E9 and returns as 0xE9). A read that throws removes the key, shows an error toast and
 * returns the caller's default.
 */
package de.norvidex.preferences

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.annotation.StringRes
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain
import com.facebook.crypto.Crypto
import com.facebook.crypto.Entity
import com.facebook.crypto.util.SystemNativeCryptoLibrary
import de.norvidex.R
import java.nio.charset.Charset

class Preferences(val context: Context) {

    private val cryptoCharset = Charset.forName("UTF-8")
    /**
     * The key material is held by the keychain, so encrypt and decrypt need the same context's
     * preferences.
     */
    private val crypto = Crypto(SharedPrefsBackedKeyChain(context), SystemNativeCryptoLibrary())
    /**
     * The same entity is passed to encrypt and decrypt, and a value can only be decrypted with the
     * entity used to encrypt it.
     */
    private val secureEntity = Entity("a")


    fun getPreferences(): SharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs), Context.MODE_PRIVATE)

    fun editPreferences(): SharedPreferences.Editor = context.getSharedPreferences(context.getString(R.string.prefs), Context.MODE_PRIVATE).edit()


    /**
     * A stored value of another type makes getBoolean throw. The key is then removed, so the next
     * read returns defValue quietly.
     */
    fun getBoolean(@StringRes keyId: Int, defValue: Boolean): Boolean {
        try {
            return getPreferences().getBoolean(context.getString(keyId), defValue)
        } catch (e: Exception) {
            remove(keyId)
            Toast.makeText(context, R.string.pref_error_read, Toast.LENGTH_LONG).show()
            return defValue
        }
    }

    fun putBoolean(@StringRes keyId: Int, value: Boolean) {
        // commit writes synchronously, so the value is on disk when this returns.
        editPreferences().putBoolean(context.getString(keyId), value).commit()
    }


    fun getString(@StringRes keyId: Int, defValue: String?, secure: Boolean = false): String? {
        try {
            // An absent key skips the block and returns defValue without a toast. A present key
            // whose stored String is null is treated as corrupt.
            if (getPreferences().contains(context.getString(keyId)))
                return (getPreferences().getString(context.getString(keyId), defValue)
                        ?: throw Exception("Preference String with key ${context.getString(keyId)} was null."))
                        .let { value -> if (secure) decrypt(value) else value }
        } catch (e: Exception) {
            // Failed decryption also lands here, so a value stored under another key or entity is
            // deleted.
            remove(keyId)
            Toast.makeText(context, R.string.pref_error_read, Toast.LENGTH_LONG).show()
        }
        return defValue
    }

    fun putString(@StringRes keyId: Int, value: String?, secure: Boolean = false) {
        // Null or empty values are never stored. A later getString therefore returns its default
        // for them.
        if (value.isNullOrEmpty())
            remove(keyId)
        else {
            if (secure) {
                // Encrypts the UTF-8 bytes and stores them as ISO-8859-1 chars, the same
                // byte-to-char form that decrypt reverses on read.
                editPreferences().putString(context.getString(keyId), String(crypto.encrypt(value.toByteArray(cryptoCharset), secureEntity), Charsets.ISO_8859_1)).commit()
            } else {
                if (secure) editPreferences().putString(context.getString(keyId), encrypt(value)).commit()
                else editPreferences().putString(context.getString(keyId), value).commit()
            }
        }
    }

    /**
     * Removes any number of keys in one editor. apply writes in the background, unlike the commit
     * calls above.
     */
    fun remove(@StringRes vararg keyId: Int) {
        editPreferences().also {
            keyId.forEach { keyId ->
                it.remove(context.getString(keyId))
            }
        }.apply()
    }

    /**
     * Encrypts a String as an encrypted String
     *
     * @throws Exception
     */
    @Throws(Exception::class)
    private fun encrypt(plain: String) = cryptoHelperByteArrayToEncryptedString(crypto.encrypt(plain.toByteArray(cryptoCharset), secureEntity))

    /**
     * Decrypts an encrypted String
     *
     * @throws Exception
     */
    @Throws(Exception::class)
    private fun decrypt(encoded: String) = String(crypto.decrypt(cryptoHelperEncryptedStringToByteArray(encoded), secureEntity), cryptoCharset)

    /**
     * CryptoHelper function, Serializes the byteArray containing encrypted data to a String
     *
     * @param bArray The byteArray
     * @return The String
     */
    private fun cryptoHelperByteArrayToEncryptedString(bArray: ByteArray) = String(bArray, Charsets.ISO_8859_1)

    /**
     * CryptoHelper function, Deserializes the String containing encrypted data to a byteArray
     *
     * @param encryptedString The String
     * @return The byteArray
     */
    private fun cryptoHelperEncryptedStringToByteArray(encryptedString: String) = encryptedString.toByteArray(Charsets.ISO_8859_1)
}
