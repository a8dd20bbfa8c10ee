/*
 * Decides where a model pack can be read from and records finished installs. installedDir tries
 * the internal version directory first. There a pack counts only if its marker decodes to a
 * manifest of the expected version and every listed file exists with the listed size. Failing
 * that, it accepts the external version directory when all of the pack's files exist, with no
 * marker needed. markInstalled checks a manifest against the pack and writes the marker without
 * looking at the files, so readiness is checked again on every read.
 */
package dordarex.android.storage

import java.io.File

/**
 * 模型装在哪儿：每个包在版本目录里有一个「已装好」标记（清单），旁边是它的模型文件；
 * 没有标记或标记不对就等于没装好。内部目录优先，外部目录只在文件齐全时兜底使用。
 */
class ModelStore(
    private val internalRoot: File,
    private val external: File?,
    /** 装好的要是这个版本才算数。 */
    val expectedVersion: String = EXPECTED_VERSION,
) {
    /** 内部版本目录：标记和模型文件都在这里。 */
    val internalDir: File = File(internalRoot, expectedVersion)

    /** 某个包在内部目录里的标记文件。 */
    private fun marker(pack: ModelPack): File = File(internalDir, pack.marker)

    /** 要读模型时用哪儿：内部装好优先；否则外部版本目录里文件齐全也能用；都不行为 null。 */
    fun installedDir(pack: ModelPack = ModelPack.BASE): File? {
        if (internalReady(pack)) return internalDir
        // A null external root means no fallback; otherwise the fallback is that root joined with
        // the version, so root X gives X/expectedVersion.
        val dir = external?.let { File(it, expectedVersion) } ?: return null
        // The external check tests only that each file exists, not sizes or any manifest.
        return if (pack.files.all { File(dir, it).isFile }) dir else null
    }

    /** 标记可读、版本匹配，且清单里每个文件都在、尺寸对得上。 */
    private fun internalReady(pack: ModelPack): Boolean {
        // A missing marker, or one that can't be read or decoded, reads as not installed instead
        // of throwing.
        val marker = marker(pack).takeIf { it.isFile } ?: return false
        val manifest = runCatching { ModelManifest.decode(marker.readText()) }.getOrNull()
            ?: return false
        if (manifest.version != expectedVersion) return false
        // Files come from the manifest rather than pack.files, which markInstalled requires to be
        // the same set. A size mismatch on any one file fails the whole pack.
        return manifest.files.all { f -> File(internalDir, f.path).let { it.isFile && it.length() == f.size } }
    }

    /** 装好后记一笔标记：清单版本和文件都要对得上这个包。 */
    fun markInstalled(pack: ModelPack, manifest: ModelManifest) {
        require(manifest.version == expectedVersion) {
            "模型版本 ${manifest.version} 不是这个 App 要的 $expectedVersion"
        }
        // Compared as sets, so order and duplicates are ignored, but a missing or extra path
        // throws.
        require(manifest.files.map { it.path }.toSet() == pack.files.toSet()) {
            "清单里的文件不是 ${pack.name} 包的：${manifest.files.map { it.path }}"
        }
        // The version directory may not exist yet on a first install, and the marker write needs
        // it.
        internalDir.mkdirs()
        marker(pack).writeText(manifest.encode())
        // 基础包落地即清旧版目录。
        if (pack == ModelPack.BASE) otherVersions().forEach { it.deleteRecursively() }
    }

    /**
     * Same as marking the base pack, which also removes other version directories.
     */
    fun markInstalled(manifest: ModelManifest) = markInstalled(ModelPack.BASE, manifest)

    /** 根目录里是否还有别的版本目录。 */
    fun hasOtherVersions(): Boolean = otherVersions().isNotEmpty()

    /** 根目录里除当前版本外的所有目录。 */
    private fun otherVersions(): List<File> =
        internalRoot.listFiles { f -> f.isDirectory && f.name != expectedVersion }?.toList() ?: emptyList()

    companion object {
        /** 当前要的模型集版本。 */
        const val EXPECTED_VERSION = "2026-09-12"
        /** 「装好了」标记文件名。 */
        const val INSTALLED = "installed.json"
        val FILES = listOf(
            "paraformer-zh/model.int8.onnx",
            "paraformer-zh/tokens.txt",
            "punct-ct/model.int8.onnx",
            "speaker/segmentation.int8.onnx",
            "speaker/embedding.onnx",
        )
        val EN_FILES = listOf(
            "en/encoder.int8.onnx",
            "en/decoder.int8.onnx",
            "en/joiner.int8.onnx",
            "en/tokens.txt",
            "en/punct.int8.onnx",
            "en/bpe.vocab",
        )
    }
}
