/*
 * Backs a SharedPreferences with a separate file named "<name>.secured", where every value is kept
 * as an encrypted string. On write, a value becomes text prefixed with a one-character type tag,
 * is encrypted with the install's AES key and is stored as a string. On read, the text is
 * decrypted, the tag is split off and the typed value is rebuilt. Edits go through the inner
 * Editor, and listeners are wrapped so that they receive this object instead of the underlying
 * store.
 */
package com.minevel.common.security

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import org.json.JSONArray

/** SharedPreferences whose values are kept AES-encrypted (with their type) in the store "<name>.secured". */
class SecuredSharedPreferences(context: Context, name: String, mode: Int) : SharedPreferences {
    /**
     * Every value lives in this store as an encrypted string, whatever type it was written as.
     */
    private val prefs = context.getSharedPreferences("$name.secured", mode)
    private val key = SecurityUtil.getDefaultAESKey(context)
    private val listeners = HashMap<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener>()

    /**
     * The tag is prepended before encryption, so putInt 7 encrypts the text "i7" and putBoolean
     * true encrypts "btrue".
     */
    private fun encode(type: Char, value: String) = SecurityUtil.encryptAES(type + value, key)

    /**
     * Returns null when the stored value is not a string, fails to decrypt or has an unknown tag.
     * A known tag followed by an unparseable body, such as "iabc", throws NumberFormatException.
     */
    private fun decode(stored: Any?): Any? {
        val text = SecurityUtil.decryptAES(stored as? String, key) ?: return null
        // The tag is always one character, so the value starts at index 1.
        val value = text.substring(1)
        return when (text[0]) {
            's' -> value
            'i' -> value.toInt()
            'l' -> value.toLong()
            'f' -> value.toFloat()
            'b' -> value.toBoolean()
            'S' -> JSONArray(value).let { a -> (0 until a.length()).map { a.getString(it) }.toMutableSet() }
            else -> null
        }
    }

    private fun read(key: String): Any? = decode(prefs.getString(key, null))

    /**
     * Entries that cannot be decoded stay in the map with a null value instead of being left out.
     */
    override fun getAll(): MutableMap<String, *> = prefs.all.mapValues { decode(it.value) }.toMutableMap()
    /**
     * Each typed getter returns the default both when the key is absent and when it holds another
     * type, so getInt on a key written with putString returns defValue.
     */
    override fun getString(key: String, defValue: String?) = read(key) as? String ?: defValue
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defValues: MutableSet<String>?) = read(key) as? MutableSet<String> ?: defValues
    override fun getInt(key: String, defValue: Int) = read(key) as? Int ?: defValue
    override fun getLong(key: String, defValue: Long) = read(key) as? Long ?: defValue
    override fun getFloat(key: String, defValue: Float) = read(key) as? Float ?: defValue
    override fun getBoolean(key: String, defValue: Boolean) = read(key) as? Boolean ?: defValue
    /**
     * contains checks the raw store, so it is true even for a value that can no longer be
     * decrypted.
     */
    override fun contains(key: String) = prefs.contains(key)
    override fun edit(): SharedPreferences.Editor = Editor(prefs.edit())

    override fun registerOnSharedPreferenceChangeListener(listener: OnSharedPreferenceChangeListener) {
        // The wrapper hands this object, not the raw store, to the caller's listener.
        val wrapper = OnSharedPreferenceChangeListener { _, key -> listener.onSharedPreferenceChanged(this, key) }
        // The map lets unregistering find the wrapper again and keeps it strongly reachable, since
        // SharedPreferences holds registered listeners only weakly.
        synchronized(listeners) { listeners[listener] = wrapper }
        prefs.registerOnSharedPreferenceChangeListener(wrapper)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: OnSharedPreferenceChangeListener) {
        // Unregistering a listener that was never registered finds no wrapper and does nothing.
        synchronized(listeners) { listeners.remove(listener) }?.let { prefs.unregisterOnSharedPreferenceChangeListener(it) }
    }

    private inner class Editor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {
        private fun put(key: String, type: Char, value: Any?): SharedPreferences.Editor {
            // Every type is written through putString of its encrypted text, and a null value
            // removes the key instead.
            if (value == null) editor.remove(key) else editor.putString(key, encode(type, value.toString()))
            return this
        }

        override fun putString(key: String, value: String?) = put(key, 's', value)
        /**
         * A set becomes a JSONArray, whose toString gives the JSON text that decode parses back
         * under tag 'S'.
         */
        override fun putStringSet(key: String, values: MutableSet<String>?) = put(key, 'S', values?.let { JSONArray(it) })
        override fun putInt(key: String, value: Int) = put(key, 'i', value)
        override fun putLong(key: String, value: Long) = put(key, 'l', value)
        override fun putFloat(key: String, value: Float) = put(key, 'f', value)
        override fun putBoolean(key: String, value: Boolean) = put(key, 'b', value)
        /**
         * remove goes through the null path of put, so the tag passed here is never used.
         */
        override fun remove(key: String) = put(key, 's', null)
        /**
         * clear empties the whole underlying secured store, not only the keys written through this
         * editor.
         */
        override fun clear(): SharedPreferences.Editor {
            editor.clear()
            return this
        }
        /**
         * Nothing reaches the store until commit or apply is called on the wrapped editor.
         */
        override fun commit() = editor.commit()
        override fun apply() = editor.apply()
    }
}
