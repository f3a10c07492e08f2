/*
 * Forwards to the view model's begin call and adds no logic of its own.
 */
package com.dranevex.paroletta.ui.vocabolario

import com.dranevex.paroletta.viewmodels.VocabolarioViewModel

internal suspend fun beginFirst(model: VocabolarioViewModel) { model.begin() }
