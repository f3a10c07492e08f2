package com.dranevex.paroletta.models

import kotlin.math.roundToInt

/**
 * Dashboard copy for the word count: the Italian line, its English mirror and
 * the weekly delta. isFirstDay wins over any weekly delta.
 */
object FarmCopy {
  /**
   * Singular only when n is exactly 1; zero and negative counts take the plural.
   */
  fun parole(n: Int): String = if (n == 1) "parola prodotta" else "parole prodotte"

  fun words(n: Int): String = if (n == 1) "word produced" else "words produced"

  /**
   * A dashboard line, split around the count (before + count + after).
   * [italian] joins the parts; [english] carries the full English text.
   */
  data class Line(
    val before: String,
    val count: Int,
    val after: String,
    val english: String,
    val note: String? = null,
    val noteEnglish: String? = null,
  ) {
    /**
     * Rebuilt on each read from the parts, so the Italian line always shows count.
     */
    val italian: String get() = "$before$count$after"
  }

  /** The running line; [weekly] > 0 appends the weekly delta, 0 shows none. */
  fun line(
    total: Int,
    weekly: Int,
  ): Line {
    var after = " ${parole(total)}"
    var english = "Your Italian: $total ${words(total)}"
    // A zero or negative delta adds nothing to either language, keeping the Italian and English
    // lines in step.
    if (weekly > 0) {
      after += " · +$weekly questa settimana"
      english += ", up $weekly this week"
    }
    return Line(
      before = "Il tuo italiano: ",
      count = total,
      after = after,
      english = english,
    )
  }

  /** The first-day line, with a note on how the count grows. */
  fun firstDay(total: Int): Line =
    Line(
      before = "Il tuo italiano comincia oggi: ",
      count = total,
      after = " ${parole(total)}",
      english = "Your Italian starts today: $total ${words(total)}",
      note = "Ogni parola che provi o scrivi si aggiunge qui.",
      noteEnglish = "Every word you try or write is added here.",
    )

  /**
   * Only the first-day branch fills note and noteEnglish; the running line leaves both null.
   */
  fun copy(summary: FarmSummary): Line =
    if (summary.isFirstDay) {
      firstDay(summary.parole)
    } else {
      line(summary.parole, summary.weekly)
    }

  /** Rounds [n] to the nearest ten. */
  fun bucket(n: Int): Int = (n / 10.0).roundToInt() * 10
}
