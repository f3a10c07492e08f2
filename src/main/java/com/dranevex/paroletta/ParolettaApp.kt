package com.dranevex.paroletta

import android.content.Context

/** Extension to read the app-level [AppModel] from any Context. */
val Context.appModel: AppModel
    get() = (applicationContext as ParolettaApp).model
