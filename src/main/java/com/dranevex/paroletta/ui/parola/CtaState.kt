/*
 * Sealed set of call-to-action states; Measured may lack a produced count.
 */
package com.dranevex.paroletta.ui.parola

sealed class CtaState {
  data object Hidden : CtaState()

  data object Loading : CtaState()

  data class Offer(val produced: Int) : CtaState()

  data class Measured(val words: Int, val produced: Int?) : CtaState()
}
