package com.dranevex.paroletta.services

import android.content.Context
import java.io.InputStream

/**
 * Opens snapshot files from the APK assets shipped at `assets/Snapshot/`.
 * Any read failure degrades to [open] returning null.
 */
class AssetSnapshotSource(private val context: Context) : SnapshotSource {
    /**
     * A missing file and a read error both yield null, so callers cannot tell them apart.
     */
    override fun open(path: String): InputStream? = try {
        context.assets.open("Snapshot/$path")
    } catch (_: Exception) {
        null
    }
}
