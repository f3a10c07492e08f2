package com.dranevex.paroletta.engine

/** How one committed selection was judged. */
enum class CategorieOutcome(val wire: String) {
  /**
   * wire holds the lowercase string form of each outcome.
   */
  CORRECT("correct"),
  ONE_AWAY("one_away"),
  WRONG("wrong"),
  INVALID("invalid"),
}
