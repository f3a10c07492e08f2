package com.dranevex.paroletta.services

import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Sorgente degli asset JSON del pack (binding per piattaforma).
 */
interface SnapshotSource {
    /**
     * Apre il flusso dell'asset `path` relativo alla base del pack.
     * Solleva [FileNotFoundException] se l'asset manca.
     */
    @Throws(FileNotFoundException::class)
    fun open(path: String): InputStream?
}
