/*
 * Tests the download and update code against an in-memory HTTP server: the SHA-256 helper, the
 * model-pack downloader and the app updater. The nested Server wraps a Ktor MockEngine that serves
 * byte arrays by path, answers an open-ended Range header with 206 or 416, and logs every request.
 * The tests can then check both what ended up on disk and which requests were sent. bundle()
 * builds a served pack whose manifest lists each file's true size and digest, and can serve one
 * file with a damaged first byte so that its digest no longer matches. The tests run under
 * Robolectric and call suspending code through runBlocking.
 */
package dordarex.android.net

import dordarex.android.storage.ModelFile
import dordarex.android.storage.ModelManifest
import dordarex.android.storage.ModelPack
import dordarex.android.storage.ModelStore
import android.app.Application
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Ktor looks for android.os.Build, which only works inside Robolectric's sandbox.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadTest {
    /**
     * TemporaryFolder gives each test its own root, so two tests can both call newFolder("models")
     * without clashing.
     */
    @get:Rule val tmp = TemporaryFolder()

    /** A file server on MockEngine that honours Range; it records every request as "path range". */
    private class Server(val files: MutableMap<String, ByteArray>) {
        // Each entry is the encoded path, followed by the Range value when one was sent; trim
        // removes the trailing space from plain requests, so "/x" and "/x bytes=5-" stay distinct.
        val requests = mutableListOf<String>()
        val client = HttpClient(MockEngine { req ->
            val path = req.url.encodedPath
            val range = req.headers[HttpHeaders.Range]
            requests += "$path ${range ?: ""}".trim()
            // The request is logged before the lookup, so requests that get a 404 still appear in
            // the log.
            val body = files[path] ?: return@MockEngine respond("", HttpStatusCode.NotFound)
            // Only the open-ended "bytes=N-" form is parsed: "bytes=600-" gives from = 600, and a
            // missing header gives 0.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // A start at or past the end of the body gets 416 rather than an empty 206.
            if (from >= body.size) return@MockEngine respond("", HttpStatusCode.fromValue(416))
            val part = body.copyOfRange(from, body.size)
            // A full response sends the whole length with 200. A ranged one sends the length of
            // the part and Content-Range with 206: a 1000-byte body asked from 500 gives
            // Content-Length 500 and "bytes 500-999/1000".
            val headers = if (range == null) headersOf(HttpHeaders.ContentLength, "${body.size}")
            else headersOf(HttpHeaders.ContentLength to listOf("${part.size}"),
                           HttpHeaders.ContentRange to listOf("bytes $from-${body.size - 1}/${body.size}"))
            respond(part, if (range == null) HttpStatusCode.OK else HttpStatusCode.PartialContent, headers)
        })
    }

    @Test
    fun sha256OfKnownInput() {
        // Pins the byte-array overload to a fixed 64-character lowercase hex digest.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Sha256.of("abc".toByteArray()))
        val f = tmp.newFile().apply { writeText("abc") }
        // The File overload must give the same digest as the byte-array overload for the same
        // content.
        assertEquals(Sha256.of("abc".toByteArray()), Sha256.of(f))
    }

    private val version = ModelStore.EXPECTED_VERSION
    /**
     * A pack is served under /models/<expected version>, so the downloader must build its paths
     * from that version.
     */
    private val base = "/models/$version"
    /**
     * The content differs per path and is repeated 50 times, so each file is long enough to be
     * split in half for the resume case.
     */
    private fun content(path: String) = "weights of $path ".repeat(50).toByteArray()

    private fun bundle(corrupt: String? = null): Server {
        val files = ModelStore.FILES.associateWith { content(it) }
        // The manifest is built from the genuine bytes, so a corrupted served copy keeps its size
        // but fails the digest check.
        val manifest = ModelManifest(version, files.map { (p, b) -> ModelFile(p, b.size.toLong(), Sha256.of(b)) })
        val served = files.mapKeys { "$base/${it.key}" }.toMutableMap()
        // Overwriting only the first byte with 'X' keeps the length the manifest states.
        if (corrupt != null) served["$base/$corrupt"] = content(corrupt).also { it[0] = 'X'.code.toByte() }
        served["$base/models.json"] = manifest.encode().toByteArray()
        return Server(served)
    }

    @Test
    fun modelPackDownloadsResumesAndInstalls() = runBlocking {
        val server = bundle()
        val store = ModelStore(tmp.newFolder("models"), null)
        // One file is half there from an earlier run, another is already complete.
        val partial = ModelStore.FILES[0]
        val half = content(partial).size / 2
        // A half-length "<name>.part" file is an interrupted download; the downloader is expected
        // to resume it from its length.
        File(store.internalDir, "$partial.part").apply { parentFile.mkdirs(); writeBytes(content(partial).copyOf(half)) }
        val done = ModelStore.FILES[1]
        // A complete file under its final name must be left alone, with no request made for it.
        File(store.internalDir, done).apply { parentFile.mkdirs(); writeBytes(content(done)) }

        var last = 0L to 0L
        // The callback keeps only the last (completed, total) pair it was given.
        ModelDownloader(server.client, "https://updates.test/", store).run { c, t -> last = c to t }

        // The manifest must be fetched before any file.
        assertEquals("$base/models.json", server.requests.first())
        assertTrue("$base/$partial bytes=$half-" in server.requests)
        // No request of any kind is made for the file that was already complete.
        assertFalse(server.requests.any { it.startsWith("$base/$done") })
        assertEquals(store.internalDir, store.installedDir(ModelPack.BASE))
        // The resumed file must come out byte-identical, its first half read from disk and its
        // second half from the 206 response.
        ModelStore.FILES.forEach { assertEquals(content(it).toList(), File(store.internalDir, it).readBytes().toList()) }
        val total = ModelStore.FILES.sumOf { content(it).size.toLong() }
        // The final progress counts bytes already on disk too, so completed equals total.
        assertEquals(total to total, last)
    }

    @Test
    fun modelPackRejectsBadDigestAndShortSpace() = runBlocking {
        val bad = ModelStore.FILES[2]
        val server = bundle(corrupt = bad)
        val store = ModelStore(tmp.newFolder("models"), null)
        // This base URL has no trailing slash, yet the request paths counted below match those of
        // the first test.
        val error = runCatching { ModelDownloader(server.client, "https://updates.test", store).run { _, _ -> } }.exceptionOrNull()
        // The message must begin with the failing file's path, followed by the digest-failure
        // text.
        assertTrue(error?.message, error?.message?.startsWith("$bad 校验不通过") == true)
        // Fetched twice, then given up; nothing is marked installed.
        assertEquals(2, server.requests.count { it.startsWith("$base/$bad") })
        // The file that failed verification is not left under its final name.
        assertFalse(File(store.internalDir, bad).exists())
        // After a failed run, installedDir() with no argument returns null.
        assertNull(store.installedDir())

        // Supplying a usableSpace of 0 bytes makes the free-space check fail for an otherwise
        // valid pack.
        val full = ModelDownloader(bundle().client, "https://updates.test", ModelStore(tmp.newFolder("m2"), null),
                                   usableSpace = { 0L })
        val space = runCatching { full.run { _, _ -> } }.exceptionOrNull()
        assertTrue(space?.message, space?.message?.startsWith("手机空间不够") == true)
    }

    @Test
    fun appUpdateChecksDownloadsAndVerifies() = runBlocking {
        val apk = "apk bytes".repeat(100).toByteArray()
        // The JSON includes an unknown "extra" key, so decoding has to accept fields it does not
        // use.
        fun manifest(sha: String) = """{"versionName":"1.0.8","versionCode":16,"url":"https://updates.test/app.apk",
            "size":${apk.size},"sha256":"$sha","modelVersion":"2026-10-01","extra":1}"""
        val server = Server(mutableMapOf("/android/manifest.json" to manifest(Sha256.of(apk)).toByteArray(), "/app.apk" to apk))
        val cache = tmp.newFolder("cache")
        // The running versionCode is 15 and the manifest offers 16, so check() must report
        // Available.
        val updater = AppUpdater(server.client, "https://updates.test/", cache, 15, ModelStore.EXPECTED_VERSION)

        val status = updater.check() as AppUpdater.Status.Available
        assertTrue(status.modelsWillChange)
        // A stale APK in cache/update must be gone after download, which the assertion on the
        // folder listing checks.
        File(cache, "update").apply { mkdirs() }.resolve("dordarex-1.0.6.apk").writeText("stale")
        val file = updater.download(status.manifest) {}
        assertEquals(apk.toList(), file.readBytes().toList())
        assertEquals(listOf(file.name), File(cache, "update").list()!!.toList())
        // A checker whose versionCode equals the manifest's 16 reports UpToDate.
        assertEquals(AppUpdater.Status.UpToDate,
                     AppUpdater(server.client, "https://updates.test", cache, 16, "").check())

        file.delete()
        // The same manifest with an all-zero digest, which the real APK cannot match.
        val bad = AppUpdater.Manifest.decode(manifest("0".repeat(64)))
        val error = runCatching { updater.download(bad) {} }.exceptionOrNull()
        assertNotNull(error)
        assertTrue(error!!.message, error.message!!.startsWith("升级包校验不通过"))
        // The earlier file was deleted, so this shows that the failed download left no file
        // behind.
        assertFalse(file.exists())
    }
}
