/*
 * Immutable push settings built through Builder, where FCM and the Minevel key both stay false
 * unless enableFcm is called.
 */
package com.minevel.internal.push

data class PushServiceParams(
    val enableFcm: Boolean,
    val useMinevelFcmKey: Boolean
) {
    class Builder {
        private var enableFcm = false
        private var useMinevelFcmKey = false

        @JvmOverloads
        fun enableFcm(useMinevelFcmKey: Boolean = false): Builder {
            enableFcm = true
            this.useMinevelFcmKey = useMinevelFcmKey
            return this
        }

        fun build(): PushServiceParams {
            return PushServiceParams(enableFcm, useMinevelFcmKey)
        }
    }
}
