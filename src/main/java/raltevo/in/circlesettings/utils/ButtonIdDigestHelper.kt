/*
 * Derives keys by SHA-256 hashing strings combined with a Base64-decoded constant, and uses them
 * to decrypt Base64 AES/ECB text. getWordGameSummary hashes the constant followed by the event id,
 * keeps the first 16 hex characters as a 16-byte AES-128 key and hands the trimmed input to
 * deGame. getSession instead hashes the caller's text followed by the constant and returns that
 * hash. Every public method returns null after printing any exception.
 */
package raltevo.`in`.circlesettings.utils

import android.util.Base64
import android.util.Log

import java.nio.charset.Charset
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class ButtonIdDigestHelper {

    internal var b = ""
    internal var map: HashMap<String, String>? = null

    fun getSession(text: String): String? {

        try {
            val secretCode = "NTPvA8Drrev7FjPCKdIpESQ8DJRKHyDhi5A8ZBeVQpZAWSiGKkK="

            val data3 = Base64.decode(secretCode, 0)
            val decodedText = String(data3, Charset.defaultCharset())

            val stringToHash = text + decodedText
            b = getSha256(stringToHash)
            Log.d("SHA", "" + b)
            return b
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    fun deGame(strToDecrypt: String, key: String): String? {
        try {
            val c = Cipher.getInstance("AES/ECB/PKCS5PADDING")
            val keyValue = key.toByteArray(charset("UTF8"))
            val keySpec = SecretKeySpec(keyValue, "AES")
            c.init(Cipher.DECRYPT_MODE, keySpec)
            val decodedValue = Base64.decode(strToDecrypt, Base64.DEFAULT)
            // A wrong key or damaged input usually fails the padding check here and yields null.
            val decryptVal = c.doFinal(decodedValue)
            return String(decryptVal)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    fun getWordGameSummary(str: String, eventId: Int): String? {
        try {
            val secretCode = "NTPvA8Drrev7FjPCKdIpESQ8DJRKHyDhi5A8ZBeVQpZAWSiGKkK="

            val secretKey = String(Base64.decode(secretCode, 0), Charset.defaultCharset())
            // eventId is appended as its decimal digits, so event 42 hashes the decoded constant
            // followed by "42".
            val stringToHash = secretKey + eventId
            val finalCode = getSha256(stringToHash)

            // The AES key is the first 16 hex characters of the hash
            val cc = finalCode.substring(0, 16)
            return deGame(str.trim { it <= ' ' }, cc)

        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }


    companion object {

        /**
         * Each digest byte becomes two hex digits, so the result is always 64 lowercase
         * characters.
         */
        private fun getSha256(input: String): String {
            return MessageDigest
                    .getInstance("SHA-256")
                    .digest(input.toByteArray())
                    .joinToString("") { "%02X".format(it) }.toLowerCase()

        }
    }


}
