/*
 * Downloads a URL into a target file through a sibling ".part" file, resuming from that file's
 * length with an HTTP Range request and retrying after I/O errors. download loops over
 * downloadOnce, which picks a write mode from the response status, streams the body through write,
 * and then replaces the target with the .part file. write reports progress and throws IOException
 * when fewer bytes than the known total arrive, so a short stream goes back through the retry loop
 * with the partial file kept.
 */
package dordarex.android.net

import dordarex.protocol.localized
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 可断点续传、带重试的下载器，带进度回调。
 *
 * 每次重试都从 `<target>.part` 的当前大小处续传（HTTP Range）；重试之间
 * 不删除 `.part`，下载完成后再改名为 target。
 */
class Downloader(
    private val client: HttpClient,
    private val retries: Int = 4,
    private val retryDelayMs: Long = 2_000L,
) {

    suspend fun download(
        url: String,
        target: File,
        expectedSize: Long? = null,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // Counts failed attempts: with retries = 4, up to five tries run. Only IOException is
        // caught, so errors raised by error() for an HTTP status or a failed rename propagate at
        // once.
        var attempt = 0
        while (true) {
            try {
                downloadOnce(url, target, expectedSize, onProgress)
                return@withContext
            } catch (e: IOException) {
                attempt++
                if (attempt > retries) throw e
                // 不删除 .part —— 下次尝试从其当前大小续传
                delay(retryDelayMs)
            }
        }
    }

    private suspend fun downloadOnce(
        url: String,
        target: File,
        expectedSize: Long?,
        onProgress: (Long, Long) -> Unit,
    ) {
        target.parentFile?.mkdirs()
        val part = File("${target.path}.part")
        // Resume offset: 0 when no .part exists, and then no Range header is sent.
        val existing = if (part.isFile) part.length() else 0L

        client.prepareGet(url) {
            if (existing > 0) header(HttpHeaders.Range, "bytes=$existing-")
        }.execute { resp ->
            when (resp.status.value) {
                HttpStatusCode.PartialContent.value -> {
                    // Content-Range total wins; otherwise body length plus existing, e.g. 1000 +
                    // 4000 gives 5000; -1 means unknown.
                    val total = totalFromContentRange(resp.headers[HttpHeaders.ContentRange])
                        ?: resp.contentLength()?.let { existing + it }
                        ?: -1L
                    write(resp.bodyAsChannel(), part, append = true, startAt = existing, total = total, onProgress = onProgress)
                }
                // Whole body returned, so the .part is rewritten from zero.
                HttpStatusCode.OK.value -> {
                    val total = resp.contentLength() ?: -1L
                    write(resp.bodyAsChannel(), part, append = false, startAt = 0L, total = total, onProgress = onProgress)
                }
                // Accepted only when the .part already holds exactly expectedSize bytes; it then
                // goes straight to the rename.
                416 -> {
                    // 超出范围：只有已有字节数等于 expectedSize（即已下载完整）时才接受
                    if (expectedSize == null || existing != expectedSize) {
                        error(localized("下载失败：HTTP %d（%s）", resp.status.value, url))
                    }
                    Unit
                }
                else -> error(localized("下载失败：HTTP %d（%s）", resp.status.value, url))
            }
        }

        // File.renameTo may not replace an existing file, so the old target is removed first.
        if (target.exists()) target.delete()
        if (!part.renameTo(target)) error(localized("改名失败：%s", target.name))
    }

    private suspend fun write(
        channel: ByteReadChannel,
        part: File,
        append: Boolean,
        startAt: Long,
        total: Long,
        onProgress: (Long, Long) -> Unit,
    ) {
        var downloaded = startAt
        onProgress(downloaded, total)
        // "rw" keeps existing bytes, so append seeks past them; otherwise setLength(0) clears
        // them.
        RandomAccessFile(part, "rw").use { raf ->
            if (append) raf.seek(startAt) else raf.setLength(0L)
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = channel.readAvailable(buf, 0, buf.size)
                // readAvailable gives -1 at end of stream; 0 just reads again.
                if (n < 0) break
                if (n == 0) continue
                raf.write(buf, 0, n)
                downloaded += n
                onProgress(downloaded, total)
            }
        }
        // Only a known total (>0) is checked; with -1 any length passes.
        if (total > 0 && downloaded < total) {
            throw IOException("stream ended at $downloaded of $total bytes")
        }
    }

    /** 从 `Content-Range: bytes a-b/TOTAL` 头解析 TOTAL；无法得到返回 null。 */
    private fun totalFromContentRange(header: String?): Long? =
        header?.substringAfterLast('/', "")?.toLongOrNull()
}
