package com.minevel.common.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-GCM for stored data with a per-install key, and access to the encrypted preference stores. */
class SecurityUtil private constructor() {

    /** Copies an older plain store into its secured store once; set by the SDK at start. */
    interface PreferenceRecoverUtil {
        fun startRecoverIfNecessary(context: Context, name: String, mode: Int)
    }

    companion object {
        private const val STORE = "com.minevel.common.security"
        private const val KEY_AES = "aes_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private val random = SecureRandom()
        private var aesKey: ByteArray? = null

        @JvmStatic
        @Volatile
        var preferenceRecoverUtil: PreferenceRecoverUtil? = null

        /** Returns "base64(ciphertext):base64(iv)", or null when encryption fails. */
        @JvmStatic
        fun encryptAES(text: String, key: ByteArray): String? = try {
            val iv = ByteArray(12).also { random.nextBytes(it) }
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            val data = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(data, Base64.NO_WRAP) + ":" + Base64.encodeToString(iv, Base64.NO_WRAP)
        } catch (t: Throwable) {
            null
        }

        /** Reverses [encryptAES]; null for null input, a bad format or a wrong key. */
        @JvmStatic
        fun decryptAES(text: String?, key: ByteArray): String? = try {
            val parts = text?.split(':')
            if (parts == null || parts.size != 2) {
                null
            } else {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                    GCMParameterSpec(128, Base64.decode(parts[1], Base64.NO_WRAP)))
                String(cipher.doFinal(Base64.decode(parts[0], Base64.NO_WRAP)), Charsets.UTF_8)
            }
        } catch (t: Throwable) {
            null
        }

        /** A random 256-bit key, made on first use and kept in a private store of its own. */
        @JvmStatic
        @Synchronized
        fun getDefaultAESKey(context: Context): ByteArray {
            aesKey?.let { return it }
            val pref = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            val key = pref.getString(KEY_AES, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
                ?: KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded.also {
                    pref.edit().putString(KEY_AES, Base64.encodeToString(it, Base64.NO_WRAP)).commit()
                }
            aesKey = key
            return key
        }

        @JvmStatic
        fun putEditorValue(editor: SharedPreferences.Editor, key: String, value: Any?) {
            @Suppress("UNCHECKED_CAST")
            when (value) {
                null -> editor.remove(key)
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Set<*> -> editor.putStringSet(key, value as Set<String>)
                else -> editor.putString(key, value.toString())
            }
        }

        @JvmStatic
        fun setRecoverOrMigrationDone(context: Context, name: String, mode: Int) {
            context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putBoolean(doneKey(name, mode), true).apply()
        }

        /**
         * The secured store of [name], after recovering the plain one into it once. Until that
         * recovery has run (no [preferenceRecoverUtil] yet), the plain store is returned.
         */
        @JvmStatic
        @Synchronized
        fun getSharedPreferences(context: Context, name: String, mode: Int): SharedPreferences {
            if (!isDone(context, name, mode)) {
                preferenceRecoverUtil?.startRecoverIfNecessary(context, name, mode)
            }
            return if (isDone(context, name, mode)) SecuredSharedPreferences(context, name, mode) else context.getSharedPreferences(name, mode)
        }

        /** The context SQLite helpers open their databases with: the application context. */
        @JvmStatic
        fun getDatabaseContext(context: Context, name: String, version: Int): Context =
            context.applicationContext ?: context

        private fun isDone(context: Context, name: String, mode: Int) =
            context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean(doneKey(name, mode), false)

        private fun doneKey(name: String, mode: Int) = "recovered:$name:$mode"
    }
}
