/*
 * Holds one shared font family built from two bundled font files.
 */
package com.dranevex.paroletta.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.dranevex.paroletta.R

object Typography {
    /**
     * Text at Normal weight uses the regular file and Bold text uses the bold file.
     */
    val atkinson = FontFamily(
        Font(R.font.atkinson_regular, FontWeight.Normal),
        Font(R.font.atkinson_bold, FontWeight.Bold),
    )
}
