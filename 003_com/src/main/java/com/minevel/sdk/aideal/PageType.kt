/*
 * Names page kinds: singleton objects for the built-in kinds, and CUSTOM for any other string. The
 * string form drives equality and hashing, and fromString maps a string back to a built-in object
 * or to a new CUSTOM.
 */
package com.minevel.sdk.aideal

import java.util.Locale

/**
 * AiDeal SDK 內建默認的網頁種類 ，適用各網頁型態
 */
sealed class PageType {
    /**
     * 首頁
     */
    object TOP : PageType()

    /**
     * 搜尋列表頁
     */
    object SEARCH : PageType()

    /**
     * 詳細搜尋列表頁
     */
    object DETAIL_SEARCH : PageType()

    /**
     * 分類列表頁
     */
    object CATEGORY : PageType()

    object ITEM_GROUP : PageType()

    /**
     * 商品詳情頁
     */
    object ITEM : PageType()

    object REGISTRATION_FORM : PageType()

    /**
     * 會員註冊確認 (完成) 頁
     */
    object REGISTRATION : PageType()

    /**
     * 登入頁
     */
    object LOGIN : PageType()

    /**
     * 會員中心頁
     */
    object MYPAGE : PageType()

    /**
     * 購物車頁
     */
    object CART : PageType()

    /**
     * 購物車表單頁
     */
    object CART_FORM : PageType()

    /**
     * 訂單確認(完成)頁
     */
    object CONVERSION : PageType()

    /**
     * 自訂 PageType
     */
    class CUSTOM(val type: String) : PageType()

    /**
     * Built-in objects give their lowercase class name, so DETAIL_SEARCH gives detail_search;
     * CUSTOM gives its string unchanged.
     */
    override fun toString(): String = if (this is CUSTOM) type else javaClass.simpleName.lowercase(Locale.US)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        /**
         * The classes must match first, so CUSTOM("item") never equals ITEM even though both print
         * item, while two CUSTOMs with the same string are equal.
         */
        if (javaClass != other?.javaClass) return false

        return this.toString() == other.toString()
    }

    override fun hashCode(): Int {
        return this.toString().hashCode()
    }

    companion object {
        /**
         * 依字串尋找對應的內建 PageType，找不到時建立 CUSTOM
         */
        fun fromString(typeString: String): PageType {
            val subclass = PageType::class.sealedSubclasses.find {
                // CUSTOM has no objectInstance, so it never matches; the comparison is
                // case-sensitive, so "item" finds ITEM but "ITEM" becomes CUSTOM("ITEM").
                it.objectInstance?.toString() == typeString
            }
            return subclass?.objectInstance ?: CUSTOM(typeString)
        }
    }
}
