/*
 * Saves one FootageDocument per project as JSON in root/footage, with the file named by the
 * project id. load returns an empty document for missing or undecodable files instead of throwing.
 * save and delete lock on the deleted set, which doubles as a tombstone list that is never cleared
 * in this instance.
 */
package dordarex.android.storage

import dordarex.footage.model.FootageDocument
import dordarex.footage.session.FootageStore
import dordarex.protocol.dordarexJson
import android.util.Log
import java.io.File
import java.util.Collections

/**
 * Android 端 [FootageStore]：每工程一份存档，经临时文件改名落盘。
 * 存档读坏了记警告并退化成空文档。
 */
class FileFootageStore(
    root: File,
    private val warn: (String, Throwable) -> Unit = { msg, e -> Log.w("DordaRex", msg, e) },
) : FootageStore {
    private val dir = File(root, "footage")
    // 已删工程 id 墓碑：delete 之后到达的 save 直接丢弃，不复活文件。
    private val deleted = Collections.synchronizedSet(mutableSetOf<String>())

    override fun load(projectID: String): FootageDocument {
        val file = File(dir, "$projectID.json")
        if (!file.isFile) return FootageDocument(projectID)
        // A decode error is passed to warn and yields an empty document.
        return runCatching { dordarexJson.decodeFromString(FootageDocument.serializer(), file.readText()) }
            .onFailure { warn("vlog 存档读坏了，当空文档：${file.name}", it) }
            .getOrElse { FootageDocument(projectID) }
    }

    override fun save(document: FootageDocument) {
        // 全程同锁：墓碑检查与落盘不与 delete 交错；写失败只记警告，不抛给调用方。
        synchronized(deleted) {
            // A deleted id returns before any file is written, so a late save cannot recreate the
            // archive.
            if (document.projectID in deleted) return
            try {
                dir.mkdirs()
                val target = File(dir, "${document.projectID}.json")
                val tmp = File(dir, "${document.projectID}.json.tmp")
                tmp.writeText(dordarexJson.encodeToString(FootageDocument.serializer(), document))
                // If the rename fails, the target is deleted and the rename tried once more, and a
                // second failure throws from check into the catch below.
                if (!tmp.renameTo(target)) {
                    target.delete()
                    check(tmp.renameTo(target)) { "写 vlog 存档失败：${target.path}" }
                }
            } catch (e: Exception) {
                // Every exception is logged and swallowed here.
                warn("vlog 存档写失败（磁盘满？），这次不落盘", e)
            }
        }
    }

    override fun delete(projectID: String) {
        synchronized(deleted) {
            // The tombstone is set under the same lock as save, so afterwards load of this id
            // returns an empty document.
            deleted += projectID
            File(dir, "$projectID.json").delete()
        }
    }
}
