package com.dranevex.paroletta.models

import kotlin.math.roundToInt

/**
 * The widget's copy, as pure functions over the numbers it shows.
 */
object VocabCopy {

    // ─────────────────────────────────────────────────────────────────────
    // CTA copy — the widget speaks its own call to action.
    // ─────────────────────────────────────────────────────────────────────
    const val ctaAction = "Fai il test"
    const val ctaActionEnglish = "Take the test"
    const val ctaZeroEnglish = "How many Italian words do you actually know?"
    const val ctaZeroItalian = "Quante parole italiane conosci davvero?"
    const val minutes = "3 minuti · 3 minutes"

    /**
     * Zero or negative counts fall back to the same question as ctaZeroItalian.
     */
    fun ctaItalian(produced: Int): String =
        if (produced > 0) "Abbiamo visto $produced delle tue parole. Misura il resto."
        else ctaZeroItalian

    fun ctaEnglish(produced: Int): String =
        if (produced > 0) "We've seen $produced of your words. Measure the rest."
        else ctaZeroEnglish

    // ─────────────────────────────────────────────────────────────────────
    // Italian number formatting: thousands are grouped with '.'.
    // ─────────────────────────────────────────────────────────────────────

    fun itNumber(n: Int): String {
        val digits = kotlin.math.abs(n).toString()
        val body = buildString {
            // A dot goes before a digit whenever the digits left, counting it, are a multiple of
            // three, so 1234567 gives "1.234.567".
            digits.forEachIndexed { i, c ->
                if (i > 0 && (digits.length - i) % 3 == 0) append('.')
                append(c)
            }
        }
        // The sign is added after grouping so it is never counted as a digit: -1234 gives
        // "-1.234".
        return (if (n < 0) "-" else "") + body
    }

    /** Round to the nearest multiple of 10 — a coarse bucket, never an exact
     *  estimate. Half rounds up. */
    fun bucket(n: Int): Int = (n / 10.0).roundToInt() * 10

    /** Two-layer hero line: measured first (≈), proven second. */
    fun twoLayerItalian(measured: Int, produced: Int?): String {
        val base = "Il tuo italiano: misurate ≈${itNumber(measured)}"
        // Only null drops the proven layer; a zero still prints "dimostrate 0".
        return if (produced != null) "$base · dimostrate $produced" else base
    }

    fun twoLayerEnglish(measured: Int, produced: Int?): String {
        val base = "Measured ${itNumber(measured)}"
        return if (produced != null) "$base, proved $produced" else base
    }

    /** Zone line: zone 3 is halfway, the last zone is almost done. */
    fun zoneItalian(zone: Int, zones: Int): String {
        // Branches are tried in order, so when zones is 3, zone 3 reads as halfway rather than
        // almost done.
        val tail = when (zone) {
            3 -> "sei a metà"
            zones -> "ci siamo quasi"
            else -> "continua"
        }
        return "Zona $zone di $zones · $tail"
    }

    fun zoneEnglish(zone: Int, zones: Int): String {
        val tail = when (zone) {
            3 -> "you're halfway"
            zones -> "almost there"
            else -> "keep going"
        }
        return "Zone $zone of $zones, $tail"
    }

    /**
     * Ceiling caption — the scope line: the number counts lemmas among
     * the [ceiling] this test can measure. The English line groups
     * thousands with ',' instead of '.'.
     */
    fun ceilingItalian(ceiling: Int): String =
        "Il numero conta i lemmi italiani (andare è una parola, non quaranta) " +
            "fra i ${itNumber(ceiling)} che questo test sa misurare. È una stima, non un certificato."

    /**
     * This swaps the Italian separators, so 12000 shows as "12,000".
     */
    fun ceilingEnglish(ceiling: Int): String =
        "The number counts Italian lemmas among the ${itNumber(ceiling).replace(".", ",")} " +
            "this test can measure. It is an estimate, not a certificate."
}
