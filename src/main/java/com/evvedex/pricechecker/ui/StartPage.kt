/*
 * Builds the start screen as a three-column lazy grid. Full-width rows hold the search field, the
 * header, two action cards and the add tile, followed by one small tile per saved favorite. The
 * screen keeps no list of its own: favorites come from the caller, and every rename, move or
 * remove goes back through FavoriteActions, so the change appears only when a new list arrives.
 * Long-pressing a tile opens its menu, and choosing rename stores that site in screen state, which
 * shows a dialog drawn after the grid.
 */
package com.evvedex.pricechecker.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvedex.pricechecker.MainActivity
import com.evvedex.pricechecker.R
import com.evvedex.pricechecker.data.FavoriteSite
import com.evvedex.pricechecker.data.UrlUtils

/**
 * New-tab page: a 3-column grid with header items, info cards and the saved
 * favorites.
 */
@Composable
fun StartPage(
    favorites: List<FavoriteSite>,
    actions: FavoriteActions,
    onOpenSite: (FavoriteSite) -> Unit,
    onSample: () -> Unit,
    onScanBarcode: () -> Unit,
) {
    // Holds the site whose rename dialog is open, and null means no dialog. remember keeps it
    // across recompositions but not after StartPage leaves the composition.
    var renamingSite by remember { mutableStateOf<FavoriteSite?>(null) }

    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // GridItemSpan(3) makes an item fill all three columns, so these rows stack above the
        // favorites, which take one cell each.
        item(span = { GridItemSpan(3) }) { ProductSearchField() }
        item(span = { GridItemSpan(3) }) { AppHeader() }

        // Sample search.
        item(span = { GridItemSpan(3) }) {
            InfoCard(
                icon = {
                    Icon(Icons.Default.Search, null, modifier = Modifier.size(22.dp),
                        tint = Color(0xFF6C5CE7))
                },
                title = "見本の商品でためす",
                body = "Nintendo Switch Proコントローラー の値段を、楽天市場のお店とくらべてみます。",
                onClick = onSample,
            )
        }

        // Barcode search.
        item(span = { GridItemSpan(3) }) {
            InfoCard(
                icon = {
                    Icon(Icons.Default.QrCodeScanner, null, modifier = Modifier.size(22.dp),
                        tint = Color(0xFF3B6FB6))
                },
                title = "バーコードで検索",
                body = "お店で見つけた商品のバーコード(JAN)をカメラで読んで、ネットの値段をくらべます。",
                onClick = onScanBarcode,
            )
        }

        // The favorites come next, keyed by id so each tile's remembered state, such as an open
        // menu, stays with its site when the order changes. The lazy grid rejects duplicate keys,
        // so ids must be unique within the list.
        item(span = { GridItemSpan(3) }) { AddSiteTile() }

        // Favorite sites — compact square tiles.
        items(favorites.size, key = { favorites[it].id }) { index ->
            FavoriteTile(
                site = favorites[index],
                index = index,
                count = favorites.size,
                onClick = { onOpenSite(favorites[index]) },
                onRename = { renamingSite = favorites[index] },
                onRemove = { actions.remove(favorites[index]) },
                onMove = actions.move,
            )
        }
    }

    // Rename dialog.
    renamingSite?.let { editing ->
        var name by remember(editing.id) { mutableStateOf(editing.name) }
        // The dialog exists only while renamingSite is non-null. Because the draft name is
        // remembered with editing.id as its key, opening the dialog for another site starts from
        // that site's current name rather than the previous draft. Save passes the text as typed,
        // including an empty string, to actions.rename. Cancel and outside dismissal only clear
        // the state.
        AlertDialog(
            onDismissRequest = { renamingSite = null },
            confirmButton = {
                TextButton({ actions.rename(editing, name); renamingSite = null }) { Text("保存") }
            },
            dismissButton = { TextButton({ renamingSite = null }) { Text("キャンセル") } },
            title = { Text("サイトの名前を変更") },
            text = {
                OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true)
            },
        )
    }
}

/**
 * Draws one favorite as a rounded tile. A tap calls onClick, and a long press opens a menu whose
 * items report back through the callbacks. index and count are used only to decide which move
 * items are enabled and to compute the target position for onMove.
 */
@Composable
private fun FavoriteTile(
    site: FavoriteSite,
    index: Int,
    count: Int,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onRemove: () -> Unit,
    onMove: (from: Int, to: Int) -> Unit,
) {
    // Each tile owns its own menu flag, so opening one tile's menu leaves the others closed.
    var menuExpanded by remember { mutableStateOf(false) }

    // The Box wraps both the Surface and the DropdownMenu, so the menu is anchored to this tile's
    // position in the grid.
    Box(contentAlignment = Alignment.TopStart) {
        Surface(
            modifier = Modifier.combinedClickable(
                onClick = onClick,
                onLongClick = { menuExpanded = true },
            ),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 1.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Square initial badge.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(Color(site.color), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The badge shows site.initial in white on site.color. With one line allowed,
                    // a longer initial is cut rather than wrapped inside the 44 dp square.
                    Text(site.initial, color = Color.White, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1)
                }
                Text(
                    site.name,
                    modifier = Modifier.padding(top = 6.dp),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        // Every item sets menuExpanded to false before calling its callback, so the menu is closed
        // even when the action changes or removes this tile.
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            DropdownMenuItem(
                text = { Text("名前を変更") },
                onClick = { menuExpanded = false; onRename() },
            )
            // Moves swap with the neighbouring position. The left item is disabled for the first
            // tile, and the right item is disabled for the last. With count 5, index 4 gives 4 <
            // 4, which is false, so only the left move (4 to 3) is offered.
            DropdownMenuItem(
                text = { Text("左へ移動") },
                enabled = index > 0,
                onClick = { menuExpanded = false; onMove(index, index - 1) },
            )
            DropdownMenuItem(
                text = { Text("右へ移動") },
                enabled = index < count - 1,
                onClick = { menuExpanded = false; onMove(index, index + 1) },
            )
            DropdownMenuItem(
                text = { Text("登録を削除") },
                onClick = { menuExpanded = false; onRemove() },
            )
        }
    }
}

/**
 * Shows an icon next to a bold title and a smaller body text. When onClick is null, the card is a
 * plain surface with no click handling. When onClick is given, the card is clickable and filled
 * with primaryContainer. Both cards on StartPage pass a handler, so both are drawn in the filled
 * style.
 */
@Composable
private fun InfoCard(
    icon: @Composable () -> Unit,
    title: String,
    body: String,
    onClick: (() -> Unit)? = null,
) {
    // Highlighted (filled) when clickable; plain surface when static.
    val modifier = Modifier.fillMaxWidth()
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = if (onClick != null)
            MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        Row(modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            // The icon slot is drawn first, so it sits to the left and is aligned with the top of
            // the title.
            icon()
            Column {
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(body, fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The app's logo and name above the start page's cards. */
@Composable
private fun AppHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.app_logo),
            contentDescription = null,
            modifier = Modifier.size(36.dp),
        )
        Text(stringResource(R.string.app_name), fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/** Says how a site joins the favourites: open it, then the menu's favourite item. */
@Composable
private fun AddSiteTile() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            "お気に入りに追加するには、サイトを開いてメニューの「お気に入りに追加」を選んでください。",
            modifier = Modifier.padding(12.dp),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * A product search field. Go opens the input through a VIEW intent to MainActivity, the way a link
 * from another app arrives, so the empty start tab is reused. An empty field does nothing.
 */
@Composable
private fun ProductSearchField() {
    val context = LocalContext.current
    var text by remember { mutableStateOf("") }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text("商品名・URLを入力") },
        leadingIcon = { Icon(Icons.Default.Search, null) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = {
            UrlUtils.addressBarInput(text)?.let { url ->
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url), context, MainActivity::class.java))
            }
        }),
    )
}
