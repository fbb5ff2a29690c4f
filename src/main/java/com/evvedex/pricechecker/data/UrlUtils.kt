/*
 * Pulls web URLs out of free text and turns address-bar input into a URL, using only java.net so
 * it runs without Android. firstWebUrl finds a candidate with the regex, then confirms it with
 * isWebUrl. addressBarInput tries a full URL first, then a bare host, and otherwise builds a
 * Rakuten Ichiba search URL.
 */
package com.evvedex.pricechecker.data

import java.net.URI
import java.net.URLEncoder

/** URL解析・正規化（Android 非依存） */
object UrlUtils {

    private val urlRegex = Regex("""https?://[^\s<>"'「」、。]+""", RegexOption.IGNORE_CASE)

    /** テキストから最初のWeb URLを抜き出す（末尾の括弧や句読点は除く） */
    fun firstWebUrl(text: String?): String? {
        if (text.isNullOrBlank()) return null
        val match = urlRegex.find(text) ?: return null
        val url = match.value.trimEnd(')', ']', '>', '.', ',', '」', '）')
        return if (isWebUrl(url)) url else null
    }

    /** http/https で host を持つURLか */
    fun isWebUrl(s: String): Boolean = runCatching {
        val u = URI(s)
        (u.scheme.equals("http", true) || u.scheme.equals("https", true)) && !u.host.isNullOrEmpty()
    }.getOrDefault(false)

    fun host(s: String): String = runCatching { URI(s).host.orEmpty() }.getOrDefault("")

    /**
     * アドレスバー入力をURLへ正規化する。
     * "高い棚" → 楽天市場の検索URL／"tabelog.com" → https://tabelog.com／"https://..." → そのまま。
     */
    fun addressBarInput(input: String): String? {
        val s = input.trim()
        if (s.isEmpty()) return null
        if (isWebUrl(s)) return s
        val looksLikeHost = !s.contains(' ') && s.matches(Regex("""^[\w-]+(\.[\w-]+)+(:\d+)?(/.*)?$"""))
        if (looksLikeHost) return "https://$s"
        // URLEncoder writes spaces as "+", which is swapped for "%20" because the query sits in a
        // path segment.
        val q = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        return "https://search.rakuten.co.jp/search/mall/$q/"
    }
}
