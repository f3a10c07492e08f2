package com.dranevex.paroletta.services

import com.dranevex.paroletta.models.Manifest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Server data refresh: the app can load its puzzle data from an absolute base URL instead of
 * the data already in the install root. It fetches `<base>/data/manifest.json` and compares it
 * to the locally installed one. If the server's manifest differs, it downloads every file whose
 * `sha256` doesn't match and verifies them. Only then does it write them into the install root
 * and swap in the new manifest. Finally it clears the store's memoized caches so later loads see
 * the fresh files.
 */
class DataRefreshService(
    private val baseUrl: String = "https://puzzles.example",
    private val client: OkHttpClient = OkHttpClient(),
    private val store: FileDataStore,
    private val installRoot: File,
    private val stateStore: StateStore,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        const val lastRefreshKey = "palestra.v2.lastDataRefresh"
    }

    private val json: Json = Json { ignoreUnknownKeys = true }

    /**
     * Runs [refresh] only if the install hasn't been checked in the last [hours] hours.
     * Errors are swallowed — the refresh silently fails and the installed data keeps working.
     */
    suspend fun refreshIfDue(hours: Double = 6.0) {
        val last = stateStore.loadRaw(lastRefreshKey)?.toLongOrNull()
        val nowMs = now()
        if (last != null && (nowMs - last) < (hours * 3_600_000).toLong()) return
        stateStore.saveRaw(lastRefreshKey, nowMs.toString())
        try {
            refresh()
        } catch (_: Exception) {
            // Silent — installed data keeps working.
        }
    }

    /**
     * Fetches the manifest and, if it differs from the install's, downloads + verifies +
     * installs the changed files. Returns true if an update was applied.
     */
    suspend fun refresh(): Boolean = withContext(Dispatchers.IO) {
        val remote = fetchManifest()
        val current = store.manifest()
        if (remote == current) return@withContext false

        val currentFiles = current.files.toMap()
        // Download all changed/new files first; abort (before touching anything) on a hash mismatch.
        val staged = mutableListOf<Pair<String, ByteArray>>()
        for ((path, expectedSha) in remote.files) {
            if (currentFiles[path] == expectedSha) continue
            if (resolveTarget(path) == null) return@withContext false
            val data = fetchData(path)
            if (Sha256.truncated(data) != expectedSha) return@withContext false
            staged.add(path to data)
        }

        for ((path, data) in staged) {
            write(data, path)
        }
        write(json.encodeToString(Manifest.serializer(), remote).toByteArray(Charsets.UTF_8), "/data/manifest.json")
        store.invalidateCaches()
        true
    }

    private fun fetchManifest(): Manifest {
        val data = fetchData("/data/manifest.json")
        return json.decodeFromString(Manifest.serializer(), data.decodeToString())
    }

    private fun fetchData(urlPath: String): ByteArray {
        val url = baseUrl + "/" + urlPath.trimStart('/')
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.code != 200) throw DataStoreException("bad response ${response.code}")
            return response.body?.bytes() ?: throw DataStoreException("empty body")
        }
    }

    private fun resolveTarget(urlPath: String): File? {
        val root = installRoot.absoluteFile.toPath().normalize()
        val target = root.resolve(urlPath.trimStart('/')).normalize()
        return if (target != root && target.startsWith(root)) target.toFile() else null
    }

    private fun write(data: ByteArray, urlPath: String) {
        val target = resolveTarget(urlPath) ?: throw DataStoreException("invalid path $urlPath")
        target.parentFile?.mkdirs()
        val temp = File(target.parentFile, target.name + ".tmp")
        temp.writeBytes(data)
        if (!temp.renameTo(target)) {
            target.writeBytes(data)
            temp.delete()
        }
    }
}
