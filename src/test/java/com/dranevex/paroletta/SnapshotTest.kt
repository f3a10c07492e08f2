/*
 * Reads the snapshot bundled in the app's assets through FileDataStore. It checks that the
 * snapshot yields a five-letter A2 word and a Categorie grid for today, and that each file the
 * manifest lists hashes to its recorded value. The store pairs the asset source with the default
 * install root, as the app does.
 */
package com.dranevex.paroletta

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevex.paroletta.engine.Palestra
import com.dranevex.paroletta.engine.categorieDayNumber
import com.dranevex.paroletta.engine.categorieGrid
import com.dranevex.paroletta.engine.dayNumber
import com.dranevex.paroletta.engine.scheduledGrid
import com.dranevex.paroletta.engine.sharedDailyWord
import com.dranevex.paroletta.services.AssetSnapshotSource
import com.dranevex.paroletta.services.FileDataStore
import com.dranevex.paroletta.services.Sha256
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SnapshotTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = FileDataStore(AssetSnapshotSource(context), FileDataStore.defaultInstallRoot(context))

    @Test fun bundledDataGivesTodaysWordAndGridAndMatchesItsManifest() {
        val today = LocalDate.now()
        val word = Palestra.sharedDailyWord(store.corpus("A2"), Palestra.dayNumber(today), store.dailyCalendar())
        assertEquals(5, word!!.w.length)

        val schedule = store.categorieSchedule()
        // The Categorie day is counted from the schedule's own epoch and mapped through the
        // schedule to a grid. That grid is then looked up among the bundled grids, so a day the
        // schedule does not cover fails assertNotNull.
        val grid = Palestra.categorieGrid(store.categorieGrids().grids, Palestra.scheduledGrid(schedule, Palestra.categorieDayNumber(today, schedule.epoch)))
        assertNotNull(grid)
        // Counting distinct words catches a word shared between groups, because any repeat lowers
        // the count below sixteen.
        assertEquals(16, grid!!.groups.flatMap { it.words }.toSet().size)

        for ((url, sha) in store.manifest().files) {
            // Each manifest path is appended to the Snapshot asset folder as it stands. The path
            // is passed as the assertion message, so a mismatch names the file whose bytes no
            // longer match the manifest.
            val bytes = context.assets.open("Snapshot$url").use { it.readBytes() }
            assertEquals(url, sha, Sha256.truncated(bytes))
        }
    }
}
