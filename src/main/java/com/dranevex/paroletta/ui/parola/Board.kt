/*
 * Draws the word-guess grid of six rows of five tiles from the view model's state. Board decides
 * for each row whether it shows a submitted guess with its evaluated states, the partly typed
 * current guess, or blanks. It hands letters and states down through TileRow to Tile. Tile picks
 * its colours from the palette and builds a spoken description.
 */
package com.dranevex.paroletta.ui.parola

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranevex.paroletta.engine.TileState
import com.dranevex.paroletta.ui.theme.Typography
import com.dranevex.paroletta.ui.theme.fill
import com.dranevex.paroletta.ui.theme.onFill
import com.dranevex.paroletta.ui.theme.palette
import com.dranevex.paroletta.viewmodels.ParolaViewModel

@Composable
fun Board(vm: ParolaViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (r in 0 until 6) {
            // Submitted rows, then the row being typed, then empty rows
            val letters: List<Char?> = when {
                r < vm.guesses.size -> vm.guesses[r].toList()
                // Pads the typed text with nulls, so "ca" becomes c, a, null, null, null.
                r == vm.guesses.size -> (0 until 5).map { vm.current.getOrNull(it) }
                else -> List(5) { null }
            }
            // Fixes every row at exactly five entries so TileRow can index 0 to 4 without going
            // out of bounds.
            val fullRow = (0 until 5).map { letters.getOrNull(it) }
            // Submitted rows need an entry in evaluatedRows holding at least five states, or
            // TileRow's indexing fails.
            val states: List<TileState?> =
                if (r < vm.guesses.size) vm.evaluatedRows[r] else List(5) { null }
            // Only the row being typed is active, and only while the game is not done.
            TileRow(letters = fullRow, states = states,
                isActive = r == vm.guesses.size && !vm.isDone)
        }
    }
}

@Composable
private fun TileRow(letters: List<Char?>, states: List<TileState?>, isActive: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        for (c in 0 until 5) Tile(letter = letters[c], state = states[c], isActive = isActive)
    }
}

@Composable
fun Tile(letter: Char?, state: TileState?, isActive: Boolean) {
    val p = palette
    // Evaluated tiles take the fill colour of their state, and the rest take the plain background.
    val bg = state?.let { it.fill(p) } ?: p.bg
    // Evaluated tiles hide their outline, and the active row gets a stronger outline than the
    // empty rows.
    val borderC = when {
        state != null -> Color.Transparent
        isActive -> p.fgMuted
        else -> p.border
    }
    // The check for an empty tile comes first. A typed letter that has not yet been evaluated is
    // read as the letter alone.
    val desc = when {
        letter == null -> "vuota"
        state == TileState.CORRECT -> "$letter, posizione giusta"
        state == TileState.PRESENT -> "$letter, presente altrove"
        state == TileState.ABSENT -> "$letter, assente"
        else -> letter.toString()
    }
    Box(
        modifier = Modifier
            .size(58.dp)
            .background(bg, RoundedCornerShape(8.dp))
            .border(1.5.dp, borderC, RoundedCornerShape(8.dp))
            .semantics { contentDescription = desc },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = letter?.toString()?.uppercase() ?: "",
            color = state?.let { it.onFill(p) } ?: p.fg,
            fontSize = 26.sp, fontWeight = FontWeight.Bold,
            fontFamily = Typography.atkinson
        )
    }
}
