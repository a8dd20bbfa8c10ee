/*
 * Downloads one model pack by fetching its manifest from a folder named after the store's expected
 * version, rejecting a version mismatch, and checking free disk space before any weights are
 * fetched. It then downloads each file through Downloader into the store's internal directory and
 * verifies it with Sha256, giving it at most two attempts. A single running byte count, done,
 * carries progress across files. markInstalled is called last, so any exception thrown earlier
 * leaves the install record untouched.
 */
package dordarex.android.net

import dordarex.android.storage.ModelManifest
import dordarex.android.storage.ModelPack
import dordarex.android.storage.ModelStore
import dordarex.protocol.localized
import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import java.io.File

/**
 * 下载一个整包（见 [ModelPack]）：
 *
 *   1. 拉本包的清单，用 [ModelManifest.decode] 解码
 *   2. **版本对上才往下走**：清单版本 ≠ `store.expectedVersion` 即拒绝
 *   3. 逐个下权重 → 核对**逐文件 SHA-256**——不一致则删了重下一次，再不一致才报错
 *   4. 全部通过后才记录安装（[ModelStore.markInstalled]）；中途失败从不更新记录
 *
 * @param client 注入的 `HttpClient`
 * @param baseURL 更新源根地址——清单与权重都挂在其下
 */
class ModelDownloader(
    private val client: HttpClient,
    private val baseURL: String,
    private val store: ModelStore,
    private val pack: ModelPack = ModelPack.BASE,
    private val downloader: Downloader = Downloader(client),
    private val usableSpace: (File) -> Long = { it.usableSpace },
) {
    /** @param onProgress (已完成字节, 总字节) */
    suspend fun run(onProgress: (completed: Long, total: Long) -> Unit) {
        val version = store.expectedVersion
        // Trimming the trailing slash lets a base ending in "/" still give "base/models/v" rather
        // than a double slash.
        val base = baseURL.trimEnd('/')
        // —— 清单 + 版本门禁 ——————————————————————
        val bundleBase = "$base/models/$version"
        // fetchManifest throws on a non-2xx status or a manifest that fails to decode.
        val manifest = fetchManifest("$bundleBase/${pack.manifestName}")
        if (manifest.version != version) {
            throw IllegalStateException(
                localized("清单里是 %s 的模型，这个版本要的是 %s", manifest.version, version),
            )
        }
        val modelDir = store.internalDir
        // The directory is created first because File.usableSpace reports 0 for a path that does
        // not exist.
        modelDir.mkdirs()
        // —— 磁盘余量预检查（失败要明确，不悄悄装不下）————————
        // 要下的 = 清单里还没齐的字节（已完成的 + 残留的 .part 都不再下）；留 20% 裕量。
        var needed = 0L
        for (f in manifest.files) {
            // fileInStore runs here as well, so a manifest path outside the directory is rejected
            // before anything is downloaded.
            val have = existingBytes(fileInStore(modelDir, f.path))
            // For example, a 100 MB file with 30 MB already in its .part file adds 70 MB;
            // coerceAtLeast stops a local file larger than the manifest size from lowering the
            // total.
            needed += (f.size - have).coerceAtLeast(0)
        }
        val free = usableSpace(modelDir)
        // For example, 500 MB still needed requires at least 600 MB free.
        if (free < (needed * 1.2)) {
            throw IllegalStateException(
                localized(
                    "手机空间不够：还需要约 %d MB，可用 %d MB",
                    needed / 1_048_576,
                    free / 1_048_576,
                ),
            )
        }
        val total = manifest.totalBytes
        var done = 0L
        onProgress(0, total)
        // —— 逐个下、逐个验 ——————————————————————
        for (f in manifest.files) {
            val into = fileInStore(modelDir, f.path)
            // 已经在手且大小对得上 → 视为完整，不再重算哈希
            if (into.isFile && into.length() == f.size) {
                done += f.size
                onProgress(done, total)
                continue
            }
            val url = "$bundleBase/${f.path}"
            var ok = false
            var actual = ""
            for (attempt in 0 until 2) {
                // Progress adds this file's written bytes to done, so the reported figure covers
                // earlier files too.
                downloader.download(url, into, f.size) { written, _ ->
                    onProgress(done + written, total)
                }
                actual = Sha256.of(into)
                if (actual.equals(f.sha256, ignoreCase = true)) {
                    ok = true
                    break
                }
                // The mismatched file is removed before the retry, and before the error after a
                // second failure.
                into.delete()
            }
            if (!ok) {
                // The message shows only the first 12 hex characters of the expected and actual
                // hashes.
                throw IllegalStateException(
                    localized(
                        "%s 校验不通过（期望 %s…，实际 %s…）",
                        f.path, f.sha256.take(12), actual.take(12),
                    ),
                )
            }
            // done grows by the manifest size, not by the bytes the downloader reports.
            done += f.size
            onProgress(done, total)
        }
        // —— 全部通过才落版本记录 ——————————————————
        store.markInstalled(pack, manifest)
    }

    private suspend fun fetchManifest(url: String): ModelManifest {
        val response = client.request(url) { method = HttpMethod.Get }
        if (response.status.value !in 200..299) {
            throw IllegalStateException(
                localized("拉取模型清单失败：HTTP %d", response.status.value),
            )
        }
        return try {
            ModelManifest.decode(response.bodyAsText())
        } catch (e: Exception) {
            throw IllegalStateException(
                localized("模型清单格式不对：%s", e.message), e,
            )
        }
    }

    /** 清单里的相对路径落到模型目录下；解析后跑出目录之外的一律拒绝。 */
    private fun fileInStore(dir: File, relative: String): File {
        val root = dir.canonicalFile
        // Canonicalizing resolves ".." and symbolic links, so a path like "../x" resolves outside
        // root.
        val target = File(root, relative).canonicalFile
        // The trailing separator stops a sibling such as "models2" from passing the prefix test
        // for "models".
        val prefix = if (root.path.endsWith(File.separator)) root.path else root.path + File.separator
        if (!target.path.startsWith(prefix)) {
            throw IllegalStateException(
                localized("清单里的路径不在模型目录内：%s", relative),
            )
        }
        // After the check passes, the returned file is built from the original dir, not the
        // canonical path.
        return File(dir, relative)
    }

    /** 这个文件已经存在多少字节（含残留的 `.part`）——磁盘余量预检查用它算还要下多少。 */
    private fun existingBytes(target: File): Long =
        when {
            target.isFile -> target.length()
            // When no finished file exists, the size of a leftover .part file counts as bytes
            // already present.
            File(target.path + ".part").isFile -> File(target.path + ".part").length()
            else -> 0
        }
}
