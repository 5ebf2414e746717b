package com.minevel.aiqua.api.model

/**
 * Product
 *
 * @property id id
 * @property availability 販売状況
 * @property price 価格
 * @property originalPrice 割引前価格
 * @property title タイトル
 * @property description 説明文
 * @property image 商品画像
 * @property url 商品URL
 * @property category カテゴリ
 * @property currency 通貨
 * @property score スコア
 * @property position ポジション
 * @property rawJson rawJson
 */
data class Product(
    val id: String? = "",
    val availability: String? = "",
    val price: String? = "",
    val originalPrice: String? = "",
    val title: String? = "",
    val description: String? = "",
    val image: String? = "",
    val url: String? = "",
    val category: String? = "",
    val currency: String? = "",
    val score: Float? = 0.0f,
    val position: Int? = 0,
    val rawJson: String? = ""
)
