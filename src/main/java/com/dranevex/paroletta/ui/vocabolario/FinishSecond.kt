/*
 * Same as finishFirst: it only calls finish on the given view model.
 */
package com.dranevex.paroletta.ui.vocabolario

import com.dranevex.paroletta.viewmodels.VocabolarioViewModel

internal suspend fun finishSecond(model: VocabolarioViewModel) { model.finish() }
