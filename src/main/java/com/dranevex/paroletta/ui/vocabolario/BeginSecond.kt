/*
 * Same as beginFirst: it only calls begin on the given view model.
 */
package com.dranevex.paroletta.ui.vocabolario

import com.dranevex.paroletta.viewmodels.VocabolarioViewModel

internal suspend fun beginSecond(model: VocabolarioViewModel) { model.begin() }
