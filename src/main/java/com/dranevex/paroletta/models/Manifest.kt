package com.dranevex.paroletta.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// Content manifest: build stamp, epoch, the calendar and corpus file
/// maps, the guesses file, and the optional categorie and vocabolario
/// entries. Every downloadable file is described by url + sha256.
@Serializable
data class Manifest(
    val built: String,
    val epoch: String,
    val calendar: Map<String, CalendarEntry>,
    val corpus: Map<String, FileEntry>,
    val guesses: FileEntry,
    val categorie: CategorieEntry? = null,
    val vocabolario: VocabolarioEntry? = null,
) {
    /// `band` is optional and decodes to null when absent.
    @Serializable
    data class CalendarEntry(
        val version: Int,
        val url: String,
        val days: Int,
        val sha256: String,
        val band: String? = null,
    )

    /**
     * Shared by corpus values and the guesses file.
     */
    @Serializable
    data class FileEntry(
        val url: String,
        val sha256: String,
    )

    /// Categorie files: `schedule` and `grids`, each with version, url,
    /// optional day count and sha256.
    @Serializable
    data class CategorieEntry(
        val schedule: Part,
        val grids: Part,
    ) {
        /**
         * `days` may be absent here, unlike in CalendarEntry.
         */
        @Serializable
        data class Part(
            val version: Int,
            val url: String,
            val days: Int? = null,
            val sha256: String,
        )
    }

    /// Vocabolario files: optional `config` and `bank` entries.
    @Serializable
    data class VocabolarioEntry(
        val config: Part? = null,
        val bank: Bank? = null,
    ) {
        @Serializable
        data class Part(
            val version: Int,
            val url: String,
            val sha256: String,
        )

        /**
         * Bank carries a sha256 but no url, and the files list skips it.
         */
        @Serializable
        data class Bank(
            val id: String,
            val built: String,
            val reals: Int,
            val decoys: Int,
            @SerialName("lexicon_total") val lexiconTotal: Int,
            val sha256: String,
        )
    }

    /// Flattened (url, sha256) list: calendar and corpus files sorted by
    /// key, then guesses, then the categorie schedule and grids when
    /// present. `built`, `epoch` and the vocabolario files are not included.
    val files: List<Pair<String, String>>
        get() {
            // Sorting by key makes the order independent of the key order in the manifest. Keys
            // compare as strings, so "10" sorts before "2".
            val calendarFiles = calendar.entries
                .sortedBy { it.key }
                .map { it.value.url to it.value.sha256 }
            val corpusFiles = corpus.entries
                .sortedBy { it.key }
                .map { it.value.url to it.value.sha256 }
            // A null categorie adds nothing, so the list then ends with the guesses file.
            val categorieFiles = categorie?.let {
                listOf(
                    it.schedule.url to it.schedule.sha256,
                    it.grids.url to it.grids.sha256,
                )
            } ?: emptyList()
            // Entries are concatenated without removing duplicates. A url listed twice appears
            // twice.
            return calendarFiles +
                corpusFiles +
                listOf(guesses.url to guesses.sha256) +
                categorieFiles
        }
}
