/*
 * Lists the currencies a conversion may carry and prints each one as lowercase text.
 */
package com.minevel.internal.aideal.model

import java.util.Locale

/**
 * all currency
 */
internal enum class Currency {
    JPY, USD,
    AUD, CAD, CHF,
    CNY, EUR, GBP,
    HKD, IDR, INR,
    KRW, MYR, NZD,
    PHP, SEK, SGD,
    THB, TWD, VND, ZAR;

    override fun toString(): String {
        // Locale.ROOT gives the same text, such as "idr", whatever the device locale is.
        return name.lowercase(Locale.ROOT)
    }
}
