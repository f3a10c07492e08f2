/*
 * Declares the source contract for puzzle data: identity reads (data version and manifest) that
 * declare no checked exceptions, and content loaders that may fail with DataStoreException or
 * IOException. DataRefreshService compares manifest() with a downloaded manifest to decide whether
 * any files need replacing.
 */
package com.dranevex.paroletta.services

import com.dranevex.paroletta.engine.CategorieBank
import com.dranevex.paroletta.engine.CategorieSchedule
import com.dranevex.paroletta.engine.CorpusEntry
import com.dranevex.paroletta.engine.PuzzleCalendar
import com.dranevex.paroletta.models.CorpusMeta
import com.dranevex.paroletta.models.Manifest
import java.io.IOException

/** Source of the puzzle data files. */
interface DataStore {
    /** Version string of the loaded data. */
    fun dataVersion(): String

    /** Content manifest (per-file SHA-256 prefixes). */
    fun manifest(): Manifest

    @Throws(DataStoreException::class, IOException::class)
    fun meta(): CorpusMeta

    @Throws(DataStoreException::class, IOException::class)
    fun corpus(level: String): List<CorpusEntry>

    @Throws(DataStoreException::class, IOException::class)
    fun calendar(level: String): PuzzleCalendar
    @Throws(DataStoreException::class, IOException::class)
    fun dailyCalendar(): PuzzleCalendar
    @Throws(DataStoreException::class, IOException::class)
    fun categorieGrids(): CategorieBank

    @Throws(DataStoreException::class, IOException::class)
    fun categorieSchedule(): CategorieSchedule

    @Throws(DataStoreException::class, IOException::class)
    fun guesses(): Set<String>
}
