/*
 * Fetches a JSON update manifest, decides whether it offers a newer build, and downloads and
 * verifies that build's APK. A caller first calls check, which reads the manifest from the base
 * URL and compares its versionCode with the running one. It then passes the manifest from
 * Status.Available to download. download keeps only this version's files in the update cache
 * folder and reuses an APK whose hash already matches. Otherwise it downloads through the
 * Downloader and reports progress held below 1.0 until the hash check passes.
 */
package dordarex.android.net

import dordarex.protocol.localized
import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Checks for and downloads app updates described by `android/manifest.json`
 * under [baseURL]. Downloaded packages are verified against the manifest's
 * SHA-256 when one is given.
 */
class AppUpdater(
    private val client: HttpClient,
    private val baseURL: String,
    private val cacheDir: File,
    private val currentVersionCode: Int,
    private val currentModelVersion: String,
    private val downloader: Downloader = Downloader(client),
) {
    @Serializable
    data class Manifest(
        val versionName: String,
        val versionCode: Int,
        val url: String,
        val size: Long = 0,
        val sha256: String = "",
        val notes: String = "",
        val modelVersion: String = "",
    ) {
        companion object {
            /**
             * Unknown keys are ignored, so extra manifest fields do not break decoding; missing
             * fields that have defaults take them, so size becomes 0 and notes becomes blank.
             */
            private val json = Json { ignoreUnknownKeys = true }

            fun decode(text: String): Manifest = json.decodeFromString(serializer(), text)
        }
    }

    sealed class Status {
        data object UpToDate : Status()

        /** [modelsWillChange]: the manifest names a model version other than the current one. */
        data class Available(val manifest: Manifest, val modelsWillChange: Boolean) : Status()
    }

    suspend fun check(): Status {
        val url = baseURL.trimEnd('/') + "/android/manifest.json"
        val response: HttpResponse = client.request {
            url(url)
            method = HttpMethod.Get
        }
        // error throws IllegalStateException for any non-2xx status, so a server error page is
        // never parsed as a manifest.
        if (!response.status.isSuccess()) error(localized("检查更新失败：HTTP %d", response.status.value))
        val manifest = try {
            Manifest.decode(response.bodyAsText())
        } catch (e: Exception) {
            // Wrapping parse failures in IllegalStateException, with the cause kept, means both
            // failures in check reach callers as the same exception type.
            throw IllegalStateException(localized("版本信息格式不对：%s", e.message), e)
        }
        // An equal versionCode counts as up to date: with a current version of 42, a manifest of
        // 42 gives UpToDate and 43 gives Available.
        if (manifest.versionCode <= currentVersionCode) return Status.UpToDate
        // A blank modelVersion never reports a model change.
        val modelsWillChange = manifest.modelVersion.isNotBlank() && manifest.modelVersion != currentModelVersion
        return Status.Available(manifest, modelsWillChange)
    }

    suspend fun download(manifest: Manifest, onProgress: (Double) -> Unit): File {
        val dir = File(cacheDir, "update").apply { mkdirs() }
        val dest = File(dir, "dordarex-${manifest.versionName}.apk")

        // Drop stale downloads, keeping only this version's APK and its partial download.
        dir.listFiles()
            ?.filterNot { file -> file.name == dest.name || file.name == "${dest.name}.part" }
            ?.forEach(File::delete)

        // An existing APK is reused only when the manifest gives a hash and it matches; with no
        // hash, the file is downloaded again.
        if (dest.isFile && manifest.sha256.isNotBlank() &&
            Sha256.of(dest).equals(manifest.sha256, ignoreCase = true)) {
            onProgress(1.0)
            return dest
        }
        // The manifest size is passed as the expected length only when it is positive, and null
        // otherwise.
        downloader.download(manifest.url, dest, manifest.size.takeIf { it > 0 }) { done, total ->
            val denom = if (total > 0) total else manifest.size
            // For example, 5,000,000 of 10,000,000 bytes reports 0.5. A finished download would
            // give 1.0 but is capped at 0.99, so 1.0 comes only after verification. If neither
            // total is known, no progress is reported.
            if (denom > 0) onProgress((done.toDouble() / denom).coerceIn(0.0, 0.99))
        }
        if (manifest.sha256.isNotBlank()) {
            val digest = Sha256.of(dest)
            if (!digest.equals(manifest.sha256, ignoreCase = true)) {
                // The APK that fails the check is deleted, so it does not stay in the cache; the
                // error shows the first 12 characters of each digest.
                dest.delete()
                error(localized("升级包校验不通过（期望 %s…，实际 %s…），已放弃", manifest.sha256.take(12), digest.take(12)))
            }
        }
        onProgress(1.0)
        return dest
    }
}
