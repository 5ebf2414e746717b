/*
 * Keeps events in a SQLite table as AES-encrypted JSON strings with a timestamp, behind a
 * process-wide singleton that needs openDatabase called before the other methods can use the
 * database. Reads and both delete methods scan the oldest 101 rows, decrypt them and match on the
 * plain text, then delete by the encrypted value inside one transaction. Each operation catches
 * its own errors, logs them and returns an empty or zero result. It also passes the error to
 * handleDbError, which rebuilds the database only on corruption.
 */
package com.minevel.aiqua.sdk.db.event_string

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import com.minevel.common.MinevelLogger
import com.minevel.common.security.SecurityUtil
import org.json.JSONObject

/**
 * Low-level database access for event string.
 */
class EventStore private constructor(private val context: Context) {
	private val dbHelper = EventStringDbHelper(context)
	private var database: SQLiteDatabase? = null

	companion object {
		private var instance: EventStore? = null

		@JvmStatic
		@Synchronized
		fun obtain(context: Context): EventStore {
			// The fast path skips locking; the synchronized block re-reads the shared field so
			// only one instance is created, keeping the context of the first caller.
			var instance = instance
			if (instance != null) {
				return instance
			}
			synchronized(this) {
				instance = EventStore.instance
				if (instance == null) {
					instance = EventStore(context)
					EventStore.instance = instance
				}
			}
			return instance!!
		}
	}

	private fun queryAllEvents(): Cursor? {
		return try {
			// Rows come oldest first and at most 101 are returned, so later events are invisible
			// to reads and to both delete methods. If openDatabase was not called, the null
			// database throws here and is logged like any other failure.
			database!!
				.query(
					"minevel_event_string", null, null, null, null, null,
					"timestamp ASC",
					"101"
				)
		} catch (t: Throwable) {
			MinevelLogger.d(t, "get all events failed")
			handleDbError(t)
			null
		}
	}

	private fun readEvents(cursor: Cursor): Array<String> = try {
		cursor.use {
			val list: ArrayList<String> = ArrayList()
			val aesKey = SecurityUtil.getDefaultAESKey(context)
			while (cursor.moveToNext()) {
				val encryptEventStr =
					cursor.getString(cursor.getColumnIndexOrThrow("event_string"))
				// A row whose ciphertext does not decrypt is skipped rather than failing the whole
				// read.
				val eventStr = SecurityUtil.decryptAES(encryptEventStr, aesKey) ?: continue
				list.add(eventStr)
			}
			list.toTypedArray()
		}
	} catch (t: Throwable) {
		MinevelLogger.d(t, "get events from cursor failed")
		handleDbError(t)
		emptyArray()
	}

	private fun handleDbError(t: Throwable) {
		// Rebuild the database only when it is corrupt
		database?.takeIf { t is SQLiteDatabaseCorruptException }
			?.runCatching {
				MinevelLogger.d("trying to rebuild database")
				dbHelper.dropAndCreate(this)
			}?.onFailure {
				MinevelLogger.e(it, "database rebuild failed")
			}
	}

	fun openDatabase(): EventStore {
		database = dbHelper.writableDatabase
		return this
	}

	fun countEvents(): Int {
		return try {
			DatabaseUtils.queryNumEntries(database, "minevel_event_string").toInt()
		} catch (t: Throwable) {
			MinevelLogger.d(t, "get row count failed")
			handleDbError(t)
			0
		}
	}

	fun saveEvent(event: JSONObject, timeStamp: Long): Long {
		val values = ContentValues()
		// Encryption runs outside the try, so its exceptions reach the caller, while a failed
		// insert is logged and returns -1.
		val encryptEventStr =
			SecurityUtil.encryptAES(event.toString(), SecurityUtil.getDefaultAESKey(context))
		values.put("event_string", encryptEventStr)
		values.put("timestamp", timeStamp)
		return try {
			database!!.insert("minevel_event_string", null, values)
		} catch (t: Throwable) {
			MinevelLogger.d(t, "create event failed")
			handleDbError(t)
			-1
		}
	}

	fun getAllEvents(): Array<String> {
		return queryAllEvents()?.let(::readEvents) ?: emptyArray()
	}

	fun deleteAll(): Int {
		return try {
			database!!.delete("minevel_event_string", null, null)
		} catch (t: Throwable) {
			MinevelLogger.d(t, "delete all events failed")
			handleDbError(t)
			0
		}
	}

	fun interface EventCallback {
		fun onEventSent(event: JSONObject)
	}

	fun deleteEvents(events: List<String>, callback: EventCallback?): Int {
		var deleted = 0
		return try {
			// find by decrypted data
			val selected: MutableList<String> = ArrayList()
			val selectedReport: MutableList<JSONObject> = ArrayList()
			val aesKey = SecurityUtil.getDefaultAESKey(context)
			// The cursor is fully scanned and closed before the transaction starts; events is
			// matched against the decrypted text, and a match that is not valid JSON stays in the
			// table.
			val cursor = queryAllEvents() ?: return 0

			cursor.use {
				while (cursor.moveToNext()) {
					val rawString =
						cursor.getString(cursor.getColumnIndexOrThrow("event_string"))
					val eventStr = SecurityUtil.decryptAES(rawString, aesKey) ?: continue
					if (events.contains(eventStr)) {
						try {
							selectedReport.add(JSONObject(eventStr))
							selected.add(rawString)
						} catch (t: Throwable) {
							MinevelLogger.d(t, "invalid event string: %s", eventStr)
						}
					}
				}
			}
			if (selected.isEmpty()) {
				return 0
			}
			val database = database!!
			database.beginTransaction()
			val deletedReport: MutableList<JSONObject> = ArrayList()
			try {
				for (i in selected.indices) {
					try {
						// The encrypted value is the delete key, so rows sharing the same
						// ciphertext are removed by the first delete and counted once.
						val n = database.delete(
							"minevel_event_string",
							"event_string == ?",
							arrayOf(selected[i])
						)
						if (n > 0) {
							deletedReport.add(selectedReport[i])
							deleted++
						}
					} catch (t: Throwable) {
						MinevelLogger.d(t, "delete event failed: %d", i)
					}
				}
				// The transaction commits only if at least one row was deleted, and callbacks for
				// the deleted events fire before endTransaction.
				if (deleted > 0) {
					database.setTransactionSuccessful()
					for (event in deletedReport) {
						callback?.onEventSent(event)
					}
				}
			} finally {
				database.endTransaction()
			}
			deleted
		} catch (t: Throwable) {
			MinevelLogger.d(t, "delete events failed")
			handleDbError(t)
			// Returns the count reached before the failure.
			deleted
		}
	}

	fun deleteEventsByName(eventName: String): Int {
		var deleted = 0
		return try {
			// find by decrypted data
			val selected: MutableList<String> = ArrayList()
			val aesKey = SecurityUtil.getDefaultAESKey(context)
			val cursor = queryAllEvents() ?: return 0

			cursor.use {
				while (cursor.moveToNext()) {
					val rawString =
						cursor.getString(cursor.getColumnIndexOrThrow("event_string"))
					val eventStr = SecurityUtil.decryptAES(rawString, aesKey) ?: continue
					try {
						val jsonObject = JSONObject(eventStr)
						// Matching compares the eventName field of the decrypted JSON; rows that
						// fail to parse are logged and kept.
						val _eventName = jsonObject.optString("eventName")
						if (_eventName == eventName) {
							selected.add(rawString)
						}
					} catch (t: Throwable) {
						MinevelLogger.d(t, "invalid event string: %s", eventStr)
					}
				}
			}
			if (selected.isEmpty()) {
				return 0
			}
			val database = database!!
			database.beginTransaction()
			try {
				for (i in selected.indices) {
					try {
						val n = database.delete(
							"minevel_event_string",
							"event_string == ?",
							arrayOf(selected[i])
						)
						if (n > 0) {
							deleted++
						}
					} catch (t: Throwable) {
						MinevelLogger.d(t, "delete event failed: %d", i)
					}
				}
				// As in deleteEvents, the transaction commits only when something was deleted; no
				// callback is made here.
				if (deleted > 0) {
					database.setTransactionSuccessful()
				}
			} finally {
				database.endTransaction()
			}
			deleted
		} catch (t: Throwable) {
			MinevelLogger.d(t, "delete events failed")
			handleDbError(t)
			deleted
		}
	}
}
