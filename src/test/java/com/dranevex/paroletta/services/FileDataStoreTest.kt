/*
 * Checks that FileDataStore reads the bundled snapshot directory until the install root holds a
 * newer install, and that it discards an install whose manifest is older than the bundle. Each
 * test instance gets its own temporary root. install writes a copy of the bundled manifest with
 * only its built date changed, plus a one-word guesses list.
 */
package com.dranevex.paroletta.services

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FileDataStoreTest {
    private val bundle = DirectorySnapshotSource(File("src/main/assets/Snapshot"))
    private val root = Files.createTempDirectory("install").toFile()

    private fun install(built: String) {
        val manifest = File("src/main/assets/Snapshot/data/manifest.json").readText()
            .replace(Regex("\"built\": \"[^\"]*\""), "\"built\": \"$built\"")
        File(root, "data").mkdirs()
        File(root, "data/manifest.json").writeText(manifest)
        File(root, "corpus").mkdirs()
        File(root, "corpus/guesses.json").writeText("[\"nuovo\"]")
    }

    @Test fun readsTheBundleWhereNothingIsInstalledAndTheInstallWhereItIs() {
        val store = FileDataStore(bundle, root)
        assertTrue("libro" in store.corpus("A2").map { it.w })
        assertTrue("fiore" in store.corpus("A2").map { it.w })
        // fiore is in the A2 corpus but not in A1, so corpus returns the words of the level asked
        // for.
        assertFalse("fiore" in store.corpus("A1").map { it.w })
        install("2099-01-01")
        // The store built after the install reads the installed guesses list in place of the
        // bundled one.
        assertEquals(setOf("nuovo"), FileDataStore(bundle, root).guesses())
    }

    @Test fun dropsAnInstallOlderThanTheBundle() {
        install("2000-01-01")
        val store = FileDataStore(bundle, root)
        // Building the store over an install dated before the bundle removes the whole install
        // root, and the bundled guesses are read instead.
        assertFalse(root.exists())
        assertTrue("libro" in store.guesses())
    }
}
