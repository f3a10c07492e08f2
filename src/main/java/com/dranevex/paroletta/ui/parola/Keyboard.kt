/*
 * Draws an on-screen QWERTY keyboard in three rows and passes taps to callbacks supplied by the
 * caller. Each letter key is coloured by the TileState that map holds for its letter. Keyboard
 * builds the layout: KeyRow and the bottom row both create Key boxes that split the row width
 * equally through weight(1f), and ControlKey draws the fixed-width enter and backspace keys. No
 * state is kept here, so passing a new map redraws the key colours.
 */
package com.dranevex.paroletta.ui.parola

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranevex.paroletta.engine.TileState
import com.dranevex.paroletta.ui.theme.Typography
import com.dranevex.paroletta.ui.theme.fill
import com.dranevex.paroletta.ui.theme.onFill
import com.dranevex.paroletta.ui.theme.palette

/**
 * When showEnter is false the INVIO key is omitted and backspace grows from 44dp to 56dp. onEnter
 * and onClear default to doing nothing.
 */
@Composable
fun Keyboard(
    map: Map<Char, TileState> = emptyMap(), showEnter: Boolean = true,
    onLetter: (Char) -> Unit, onBackspace: () -> Unit, onEnter: () -> Unit = {}, onClear: () -> Unit = {},
) {
    val rows = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        KeyRow(rows[0].toList(), map, onLetter)
        // The 16dp inset on each side shrinks the width that the nine middle-row keys share.
        KeyRow(rows[1].toList(), map, onLetter, Modifier.padding(horizontal = 16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            if (showEnter) ControlKey("INVIO", 56.dp, "invio", onEnter)
            // Each bottom-row letter takes an equal share of the width left after the control keys
            // and the 5dp gaps.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                rows[2].forEach { ch -> Key(ch, map[ch], Modifier.weight(1f)) { onLetter(ch) } }
            }
            // Long press on backspace clears the whole row
            ControlKey("\u232b", if (showEnter) 44.dp else 56.dp,
                "cancella, tieni premuto per cancellare tutta la riga",
                onBackspace, onClear)
        }
    }
}

@Composable
private fun KeyRow(
    chars: List<Char>, map: Map<Char, TileState>, onLetter: (Char) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
        chars.forEach { ch -> Key(ch, map[ch], Modifier.weight(1f)) { onLetter(ch) } }
    }
}

@Composable
private fun Key(ch: Char, state: TileState?, modifier: Modifier, onClick: () -> Unit) {
    val pal = palette
    // A letter missing from map has a null state, so it falls back to a surface2 background and fg
    // text.
    val bg = state?.let { it.fill(pal) } ?: pal.surface2
    Box(modifier.heightIn(min = 44.dp).background(bg, RoundedCornerShape(6.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        Text(
            ch.toString().uppercase(),
            color = state?.let { it.onFill(pal) } ?: pal.fg,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Typography.atkinson,
        )
    }
}

@Composable
private fun ControlKey(label: String, width: Dp, desc: String, onClick: () -> Unit, onLongClick: (() -> Unit)? = null) {
    val pal = palette
    Box(
        Modifier.width(width).heightIn(min = 44.dp).background(pal.border, RoundedCornerShape(6.dp))
            .let { if (onLongClick != null) it.combinedClickable(onClick = onClick, onLongClick = onLongClick) else it.clickable(onClick = onClick) }
            .semantics(mergeDescendants = false) { contentDescription = desc },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = pal.fg, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
    }
}
