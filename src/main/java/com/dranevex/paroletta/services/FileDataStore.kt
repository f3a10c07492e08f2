/*
 * Reads the app's JSON data (manifest, per-level corpora and calendars, shared calendar, guess
 * list, categorie schedule and grids, corpus meta) by trying each path as a file under the install
 * root and otherwise opening it from the bundled snapshot. Construction first compares the two
 * manifests' build values and deletes the install tree when the bundle's is greater, so later
 * reads hit the bundle. Most loaders memoize their decoded result in per-instance caches that
 * invalidateCaches empties, while manifest and meta are decoded on every call.
 */
package com.dranevex.paroletta.services

import android.content.Context
import com.dranevex.paroletta.engine.CategorieBank
import com.dranevex.paroletta.engine.CategorieSchedule
import com.dranevex.paroletta.engine.CorpusEntry
import com.dranevex.paroletta.engine.Palestra
import com.dranevex.paroletta.engine.PuzzleCalendar
import com.dranevex.paroletta.models.CorpusMeta
import com.dranevex.paroletta.models.Manifest
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.serialization.json.Json

/**
 * Resolves each data path against an install root first, falling back to the
 * bundled snapshot.
 */
class FileDataStore(
    private val bundled: SnapshotSource,
    private val installRoot: File,
) : DataStore {

    /**
     * Ignoring unknown keys lets the JSON carry fields the model classes don't declare without
     * decoding failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val corpusCache = mutableMapOf<String, List<CorpusEntry>>()
    private val calendarCache = mutableMapOf<String, PuzzleCalendar>()
    private var guessesCache: Set<String>? = null
    private var categorieScheduleCache: CategorieSchedule? = null
    private var categorieBankCache: CategorieBank? = null

    init {
        // Runs before any read, so no cached value can come from an install tree that is about to
        // be deleted.
        reconcileInstalledAgainstBundle()
    }

    /**
     * If the bundled data was built later than the installed data, the whole
     * install tree is dropped so that every read falls back to the bundle.
     */
    private fun reconcileInstalledAgainstBundle() {
        // A missing, unreadable or unparsable installed manifest yields null and returns early,
        // leaving the install tree untouched; an unreadable bundled manifest likewise keeps it.
        val installedManifest = try {
            val file = installedFile("/data/manifest.json")
            decode<Manifest>(if (file.isFile) FileInputStream(file) else null)
        } catch (_: Exception) {
            null
        } ?: return
        val bundledManifest = try {
            decode<Manifest>(bundled.open("data/manifest.json"))
        } catch (_: Exception) {
            null
        }
        // built is a String (dataVersion returns it), so this comparison is lexicographic.
        if (bundledManifest != null
            && bundledManifest.built > installedManifest.built) {
            installRoot.deleteRecursively()
        }
    }

    private fun installedFile(urlPath: String): File =
        File(installRoot, urlPath.trimStart('/'))

    private fun resolve(urlPath: String): InputStream? {
        val installed = installedFile(urlPath)
        // An installed file always wins over a bundled file at the same path.
        if (installed.isFile) return installed.inputStream()
        return bundled.open(urlPath.trimStart('/'))
    }

    private inline fun <reified T> decode(stream: InputStream?): T {
        // use closes the stream after reading; a null stream, meaning neither source had the path,
        // becomes a DataStoreException.
        val text = stream?.use { it.readBytes() }?.decodeToString()
            ?: throw DataStoreException("missing resource")
        return json.decodeFromString(text)
    }

    private inline fun <reified T> decodeAt(urlPath: String): T =
        try {
            decode(resolve(urlPath))
        } catch (_: DataStoreException) {
            // Only the missing-resource case is rewrapped with the path; JSON decoding errors
            // propagate unchanged.
            throw DataStoreException("missing resource: $urlPath")
        }

    override fun manifest(): Manifest = decodeAt("/data/manifest.json")

    override fun corpus(level: String): List<CorpusEntry> {
        // The cache is checked before validation, which is fine because only validated levels are
        // ever stored.
        corpusCache[level]?.let { return it }
        if (level !in Palestra.levels) throw DataStoreException("unknown level: $level")
        // entries of every level up to and including this one
        val merged = Palestra.levelsUpTo(level).flatMap {
            // File names are the lowercased level names, so level "X" reads /corpus/x.json.
            decodeAt<List<CorpusEntry>>("/corpus/${it.lowercase()}.json")
        }
        corpusCache[level] = merged
        return merged
    }

    override fun calendar(level: String): PuzzleCalendar {
        calendarCache[level]?.let { return it }
        if (level !in Palestra.levels) throw DataStoreException("unknown level: $level")
        val cal: PuzzleCalendar = decodeAt("/data/calendar/${level.lowercase()}.json")
        calendarCache[level] = cal
        return cal
    }

    override fun dailyCalendar(): PuzzleCalendar {
        // The shared calendar is cached under the fixed key "shared" in the same map as per-level
        // calendars.
        calendarCache["shared"]?.let { return it }
        // runCatching makes a missing manifest, a missing entry or a failed read fall back to the
        // fixed path.
        val url = runCatching { manifest().calendar["shared"]?.url }.getOrNull()
            ?: "/data/calendar/daily.json"
        val cal: PuzzleCalendar = decodeAt(url)
        calendarCache["shared"] = cal
        return cal
    }

    override fun guesses(): Set<String> {
        guessesCache?.let { return it }
        // Converting to a set drops duplicate words and gives constant-time membership checks.
        val words = decodeAt<List<String>>("/corpus/guesses.json").toSet()
        guessesCache = words
        return words
    }

    override fun categorieSchedule(): CategorieSchedule {
        categorieScheduleCache?.let { return it }
        val url = runCatching { manifest().categorie?.schedule?.url }.getOrNull()
            ?: "/data/categorie/schedule.json"
        val data: CategorieSchedule = decodeAt(url)
        categorieScheduleCache = data
        return data
    }

    override fun categorieGrids(): CategorieBank {
        categorieBankCache?.let { return it }
        val url = runCatching { manifest().categorie?.grids?.url }.getOrNull()
            ?: "/data/categorie/grids.json"
        val data: CategorieBank = decodeAt(url)
        categorieBankCache = data
        return data
    }

    override fun meta(): CorpusMeta = decodeAt("/corpus/meta.json")

    override fun dataVersion(): String =
        try {
            // Any failure, including a missing manifest, reports "unknown" instead of throwing.
            manifest().built
        } catch (_: Exception) {
            "unknown"
        }

    /**
     * Cached values otherwise persist for this instance's lifetime, so this must be called for
     * later reads to see changed installed files.
     */
    fun invalidateCaches() {
        corpusCache.clear()
        calendarCache.clear()
        guessesCache = null
        categorieScheduleCache = null
        categorieBankCache = null
    }

    companion object {
        /**
         * Places the install root inside the app's private internal files directory.
         */
        fun defaultInstallRoot(context: Context) = File(context.filesDir, "ParolettaData")
    }
}
