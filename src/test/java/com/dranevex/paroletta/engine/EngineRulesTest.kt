/*
 * Pins the game rules in Palestra: how a guess is scored letter by letter, how the Parola and
 * Categorie share texts are built, and how a Categorie pick of four words is judged. The judging
 * runs against a fixed grid of four groups with difficulties 1 to 4. In the Categorie share text,
 * each square's colour comes from the group of the word it stands for.
 */
package com.dranevex.paroletta.engine

import com.dranevex.paroletta.engine.TileState.ABSENT
import com.dranevex.paroletta.engine.TileState.CORRECT
import com.dranevex.paroletta.engine.TileState.PRESENT
import org.junit.Assert.assertEquals
import org.junit.Test

class EngineRulesTest {
    /**
     * The key fills three of the group's fields and two strings stay empty; the tests read only
     * the key, the difficulty and the words.
     */
    private fun group(key: String, difficulty: Int, vararg words: String) =
        CategorieGroup(key, difficulty, key, key, "", "", words.toList())

    private val grid = CategorieGrid(
        "g",
        listOf(
            group("frutta", 1, "MELA", "PERA", "UVA", "FICO"),
            group("colori", 2, "ROSSO", "VERDE", "GIALLO", "BLU"),
            group("animali", 3, "CANE", "GATTO", "TOPO", "LUPO"),
            group("numeri", 4, "TRE", "SETTE", "DIECI", "VENTI"),
        ),
    )

    @Test fun guessScoringCountsRepeatedLettersOnlyAsOftenAsTheAnswerHoldsThem() {
        // ferro against fiore: f and the second r are in place. The first r is ABSENT because
        // fiore's only r is already taken by the exact match, while e and o each find an unused
        // letter.
        assertEquals(listOf(CORRECT, PRESENT, ABSENT, CORRECT, PRESENT), Palestra.evalGuess("ferro", "fiore"))
        // tetto against latte: both t of latte go to the matches in third and fourth place, so the
        // leading t finds none left and is ABSENT.
        assertEquals(listOf(ABSENT, PRESENT, CORRECT, CORRECT, ABSENT), Palestra.evalGuess("tetto", "latte"))
        // Exact matches are counted before misplaced letters, so the final e takes fiore's only e
        // and the four e before it are ABSENT.
        assertEquals(listOf(ABSENT, ABSENT, ABSENT, ABSENT, CORRECT), Palestra.evalGuess("eeeee", "fiore"))
    }

    @Test fun parolaShareTextShowsTheScoreTheGridAndOnlyExtraHints() {
        // Day index 0 prints as #1, and a win shows the guesses used out of six. The 2 passed for
        // hints adds two marks after the score. Each guess then gets a row of squares, followed by
        // the link.
        assertEquals(
            "Parola #1 (A2) 2/6 \ud83d\udca1\ud83d\udca1\n\ud83d\udfe9\ud83d\udfe8\u2b1b\ud83d\udfe9\ud83d\udfe8\n" +
                "\ud83d\udfe9\ud83d\udfe9\ud83d\udfe9\ud83d\udfe9\ud83d\udfe9\nhttps://x",
            Palestra.shareText(0, "A2", true, listOf("ferro", "fiore"), "fiore", 2, "https://x"),
        )
        // A loss prints X in place of the count, a hint value of 0 adds nothing after the score,
        // and index 7 prints as #8.
        assertEquals(
            "Parola #8 (B1) X/6\n\u2b1b\u2b1b\u2b1b\u2b1b\ud83d\udfe9\nhttps://x",
            Palestra.shareText(7, "B1", false, listOf("eeeee"), "fiore", 0, "https://x"),
        )
    }

    @Test fun categorieEvaluationTellsCorrectOneAwayWrongAndInvalid() {
        // Word order does not matter: the four colori words in any order are CORRECT, and the
        // result carries the group's key and difficulty.
        assertEquals(CategorieResult(CategorieOutcome.CORRECT, "colori", 2), Palestra.categorieEval(listOf("BLU", "ROSSO", "VERDE", "GIALLO"), grid))
        // Three words of one group plus an outsider is ONE_AWAY, naming the group that was almost
        // found.
        assertEquals(CategorieResult(CategorieOutcome.ONE_AWAY, "animali", 3), Palestra.categorieEval(listOf("CANE", "GATTO", "TOPO", "TRE"), grid))
        // Two words from each of two groups is WRONG rather than ONE_AWAY.
        assertEquals(CategorieOutcome.WRONG, Palestra.categorieEval(listOf("CANE", "GATTO", "TRE", "SETTE"), grid).outcome)
        // A repeated word, a pick of only three, and a word not in the grid are each INVALID
        // rather than counted as a mistake.
        assertEquals(CategorieOutcome.INVALID, Palestra.categorieEval(listOf("CANE", "CANE", "TOPO", "LUPO"), grid).outcome)
        assertEquals(CategorieOutcome.INVALID, Palestra.categorieEval(listOf("CANE", "GATTO", "TOPO"), grid).outcome)
        assertEquals(CategorieOutcome.INVALID, Palestra.categorieEval(listOf("CANE", "GATTO", "TOPO", "ORSO"), grid).outcome)
    }

    @Test fun categorieShareTextColoursEachTryByItsWordsGroups() {
        // The first try is all frutta and prints four squares of one colour. The second takes a
        // word from each of four groups and prints four different squares in pick order, so colour
        // follows each word's group. Index 5 prints as #6, and the 1 passed as mistakes prints as
        // 1/4.
        val attempts = listOf(listOf("MELA", "PERA", "UVA", "FICO"), listOf("ROSSO", "CANE", "TRE", "MELA"))
        assertEquals(
            "Categorie #6 1/4\n\ud83d\udfe8\ud83d\udfe8\ud83d\udfe8\ud83d\udfe8\n\ud83d\udfe9\ud83d\udfe6\ud83d\udfea\ud83d\udfe8\nhttps://x",
            Palestra.categorieShareText(5, grid, 1, attempts, "https://x"),
        )
    }
}
