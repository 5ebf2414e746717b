package com.minevel.common.push

import java.util.concurrent.ConcurrentSkipListMap

/** A push service's bridge: turns its messages into data maps and fetches its device token. */
interface PushHandler {

    /** The message's data, or null when this handler does not recognise the message. */
    fun translateMessage(message: Any?): Map<String, String>?

    /** Blocks while the token is fetched; null when there is none. */
    fun getToken(params: Map<String, String>?): String?

    enum class PushService { Firebase }

    companion object {
        /** Registered handlers, thread-safe and iterated in [PushService] order. */
        val pushHandlers: MutableMap<PushService, PushHandler> = ConcurrentSkipListMap()
    }
}
