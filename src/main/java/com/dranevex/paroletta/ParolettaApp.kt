package com.dranevex.paroletta

import android.app.Application
import android.content.Context

/** Extension to read the app-level [AppModel] from any Context. */
val Context.appModel: AppModel
    get() = (applicationContext as ParolettaApp).model

/** The Application: builds the app-level [AppModel] once per process. */
class ParolettaApp : Application() {
    lateinit var model: AppModel
        private set

    override fun onCreate() {
        super.onCreate()
        model = AppModel(this)
    }
}
