package com.minevel.aiqua.sdk.notification

/**
 * Each mode supplies its own label, and all four labels differ, so a label identifies exactly one
 * mode.
 */
enum class InterceptMode {
    UNSPECIFIED {
        override fun getLabel(): String {
            return "unspecified"
        }
    },

    INVALID {
        override fun getLabel(): String {
            return "invalid"
        }
    },

    BLOCK {
        override fun getLabel(): String {
            return "true"
        }
    },

    ALLOW {
        override fun getLabel(): String {
            return "false"
        }
    };

    /**
     * Label of the mode; BLOCK and ALLOW are written as "true" and "false".
     */
    abstract fun getLabel(): String
}
