/*
 * Holds the built-in shopping sites offered as favourites. Each has a stable id starting with
 * "default.", a short initial and an ARGB colour, and is flagged isDefault.
 */
package com.evvedex.pricechecker.data

object Favorites {
    /**
     * These fixed ids cannot clash with the UUID strings that FavoritesLogic.add generates by
     * default. Because isDefault is true, rename keeps each entry's initial.
     */
    val defaults: List<FavoriteSite> = listOf(
        FavoriteSite("default.amazon", "Amazon", "https://www.amazon.co.jp/", "a", 0xFF232F3E, true),
        FavoriteSite("default.rakuten", "楽天市場", "https://www.rakuten.co.jp/", "楽", 0xFFBF0000, true),
        FavoriteSite("default.yahoo", "Yahoo!ショッピング", "https://shopping.yahoo.co.jp/", "Y!", 0xFFFF0033, true),
        FavoriteSite("default.yodobashi", "ヨドバシ.com", "https://www.yodobashi.com/", "ヨ", 0xFF1D2088, true),
        FavoriteSite("default.kakaku", "価格.com", "https://kakaku.com/", "価", 0xFF0B5FA5, true),
        FavoriteSite("default.mercari", "メルカリ", "https://jp.mercari.com/", "m", 0xFFFF333F, true),
        FavoriteSite("default.qoo10", "Qoo10", "https://www.qoo10.jp/", "Q", 0xFFE0115F, true),
        FavoriteSite("default.aupay", "au PAY マーケット", "https://wowma.jp/", "au", 0xFFEB5505, true),
        FavoriteSite("default.rakuma", "楽天ラクマ", "https://fril.jp/", "ラ", 0xFF00A0E9, true),
    )
}
