/*
 * Models page kinds as a sealed class with fixed singleton kinds and a CUSTOM kind that holds any
 * string. Values compare and hash by their string form. Singletons print as their lowercased class
 * name, so CART_FORM gives "cart_form", and fromString maps text back.
 */
package com.minevel.sdk.aideal

import java.util.Locale

sealed class PageType {
    object CATEGORY : PageType()
    object CART : PageType()
    object CART_FORM : PageType()
    object ITEM : PageType()
    object ITEM_GROUP : PageType()
    object CONVERSION : PageType()
    object LOGIN : PageType()
    object MYPAGE : PageType()
    object DETAIL_SEARCH : PageType()
    object REGISTRATION : PageType()
    object REGISTRATION_FORM : PageType()
    object SEARCH : PageType()
    object TOP : PageType()

    class CUSTOM(val type: String) : PageType()

    override fun toString(): String = when (this) {
        is CUSTOM -> this.type
        else -> this.javaClass.simpleName.lowercase(Locale.US)
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            // Classes must match, so CUSTOM("cart") is not equal to CART even though both print
            // "cart".
            other?.javaClass != this.javaClass -> false
            else -> this.toString() == other.toString()
        }
    }

    override fun hashCode(): Int {
        return this.toString().hashCode()
    }

    companion object {
        fun fromString(typeString: String): PageType {
            val sealedPageTypes = PageType::class.sealedSubclasses
            // CUSTOM has no objectInstance, so only the singletons can match. The match is
            // case-sensitive, so "Cart" yields CUSTOM("Cart").
            return sealedPageTypes.firstOrNull{
              it.objectInstance?.toString().equals(typeString)
            }?.objectInstance ?: CUSTOM(typeString)
        }
    }
}
