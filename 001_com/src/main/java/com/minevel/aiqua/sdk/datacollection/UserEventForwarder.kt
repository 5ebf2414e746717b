/*
 * Passed to EventStringDatabase.deleteEvents so that each deleted event is reported to
 * EventDataStore, matching the onEventAdded call in DataCollector.addEvent.
 */
package com.minevel.aiqua.sdk.datacollection

import com.minevel.aiqua.sdk.db.event_string.EventStringDatabase
import com.minevel.internal.MinevelCore
import com.minevel.internal.data.EventDataStore
import org.json.JSONObject

class UserEventForwarder : EventStringDatabase.EventDeleteListener {

    override fun onEventDeleted(event: JSONObject) {
        (MinevelCore.getInstance().getUserEvent() as? EventDataStore)?.onEventDeleted(event)
    }
}
