/*
 * Enumerates display-auditing states, each supplying the string it writes to JSON; BLOCK writes
 * "true" and ALLOW writes "false".
 */
package com.minevel.aiqua.sdk.notification

internal enum class DisplayAuditing {
    UNSPECIFIED {
        override fun encodeJson() = "unspecified"
    },
    INVALID {
        override fun encodeJson() = "invalid"
    },
    BLOCK {
        override fun encodeJson() = "true"
    },
    ALLOW {
        override fun encodeJson() = "false"
    },
    ;

    abstract fun encodeJson(): String
}
