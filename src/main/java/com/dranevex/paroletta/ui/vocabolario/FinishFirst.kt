/*
 * Forwards to the view model's finish call and adds no logic of its own.
 */
package com.dranevex.paroletta.ui.vocabolario

import com.dranevex.paroletta.viewmodels.VocabolarioViewModel

internal suspend fun finishFirst(model: VocabolarioViewModel) { model.finish() }
