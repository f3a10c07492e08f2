package com.dranevex.paroletta

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dranevex.paroletta.services.ShareRef
import com.dranevex.paroletta.ui.RootScreen
import com.dranevex.paroletta.ui.theme.ParolettaTheme

/** The launcher activity; a share link (https://wordgame.example/?s=…) opens it too. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The link's codes are set before onStart reports the open, which consumes them.
        if (intent?.action == Intent.ACTION_VIEW) {
            val code = ShareRef.code(intent.dataString)
            appModel.pendingShareRef = code
            appModel.pendingEntrySource = ShareRef.entrySource(code)
            if (code == "test") appModel.pendingVocabolario = true
        }
        setContent { ParolettaTheme { RootScreen(appModel) } }
    }

    override fun onStart() {
        super.onStart()
        appModel.appForegrounded()
    }
}
