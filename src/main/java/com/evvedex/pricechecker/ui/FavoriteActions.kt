package com.evvedex.pricechecker.ui

import com.evvedex.pricechecker.data.FavoriteSite

/** お気に入りに対する操作をまとめる。 */
class FavoriteActions(
    val rename: (FavoriteSite, String) -> Unit,
    val remove: (FavoriteSite) -> Unit,
    val move: (Int, Int) -> Unit,
)
