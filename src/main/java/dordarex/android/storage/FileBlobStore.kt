/*
 * Blocking java.io implementation of BlobStore keyed by file paths, where read and write let
 * IOException reach the caller and appendLine passes it to onAppendFailure, which logs a warning
 * by default.
 */
package dordarex.android.storage

import dordarex.session.BlobStore
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Android 端 [BlobStore]：阻塞型同步文件 IO。
 */
class FileBlobStore(
    private val onAppendFailure: (String, IOException) -> Unit = { path, e ->
        Log.w("DordaRex", "日志写不进去：$path", e)
    },
) : BlobStore {
    override fun read(path: String): ByteArray? {
        val f = File(path)
        // Missing paths and directories both read as null.
        if (!f.isFile) return null
        return f.readBytes()
    }

    override fun write(path: String, bytes: ByteArray) {
        val f = File(path)
        // Parent directories are created first, and any existing content is replaced.
        f.parentFile?.mkdirs()
        f.writeBytes(bytes)
    }

    override fun appendLine(path: String, line: String) {
        // 追加失败交给 onAppendFailure，不抛给调用方
        try {
            val f = File(path)
            f.parentFile?.mkdirs()
            f.appendText(line + "\n")
        } catch (e: IOException) {
            // Only IOException comes here; other exceptions still propagate.
            onAppendFailure(path, e)
        }
    }

    // Also true for directories, unlike read.
    override fun exists(path: String): Boolean = File(path).exists()
}
