package com.evvedex.pricechecker.ui

/** スマホでスキャンできる商品コードか（QR・二次元コードは対象外）。 */
internal object BarcodeCodes {
    /** 8〜14桁の数字のみ受け付ける。 */
    fun isProductCode(s: String): Boolean = s.length in 8..14 && s.all(Char::isDigit)
}
