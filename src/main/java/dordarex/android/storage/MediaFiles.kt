package dordarex.android.storage

import java.io.File
import java.io.IOException
import java.nio.file.Files

/**
 * 导入素材在工作目录里的落点：`{工程工作目录}/{素材子目录}/source.mp4`，
 * 素材子目录名是 id 里的 "/" 拍平成 "_"（与会话的素材子目录一致）。
 */
object MediaFiles {
    private const val NAME = "source.mp4"

    private fun slug(sourceID: String) = sourceID.replace("/", "_")

    /** 工程工作目录 [workDir] 下这条素材的文件。 */
    fun path(workDir: String, sourceID: String): File = File(File(workDir, slug(sourceID)), NAME)

    /** 同一个文件，从素材子目录 [sourceDir]（感知拿到的工作目录）出发。 */
    fun forSourceDirectory(sourceDir: String, sourceID: String): File =
        path(File(sourceDir).parent ?: "", sourceID)

    /** 切片子工程共用母工程的素材：硬链接过去，链接不了才复制；已有的不动。 */
    fun shareInto(parentDir: String, childDir: String, sourceIDs: List<String>) {
        for (id in sourceIDs) {
            val from = path(parentDir, id)
            val to = path(childDir, id)
            if (!from.isFile || to.exists()) continue
            to.parentFile?.mkdirs()
            try {
                Files.createLink(to.toPath(), from.toPath())
            } catch (e: IOException) {
                from.copyTo(to)
            } catch (e: UnsupportedOperationException) {
                from.copyTo(to)
            }
        }
    }
}
