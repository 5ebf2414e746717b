/*
 * Wraps a socket acknowledgement so its callback runs on the SocketClient's handler thread, with
 * the arguments passed through unchanged.
 */
package com.minevel.internal.aideal

import io.socket.client.Ack

internal class AckWrapper(
    private val socketClient: SocketClient,
    private val ack: Ack,
) : Ack {
    override fun call(vararg args: Any?) {
        SocketClient.postToSocketThread(socketClient) { invokeAck(ack, args) }
    }

    private fun invokeAck(ack: Ack, args: Array<out Any?>) {
        ack.call(*args)
    }
}
