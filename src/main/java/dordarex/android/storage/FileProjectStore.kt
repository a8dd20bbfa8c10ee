package dordarex.android.storage

import dordarex.protocol.Project
import dordarex.protocol.dordarexJson
import dordarex.session.ProjectStore
import android.util.Log
import java.io.File

/**
 * Android 端 [ProjectStore]：root/projects 下每工程一个文件夹，存档 project.json 在里面，
 * 素材与关键帧也落在这个文件夹（即工作目录）里。读坏的存档记警告并跳过。
 */
class FileProjectStore(
    root: File,
    private val warn: (String, Throwable) -> Unit = { msg, e -> Log.w("DordaRex", msg, e) },
) : ProjectStore {
    private val dir = File(root, "projects")

    override fun load(): List<Project> =
        dir.listFiles { f -> f.isDirectory }?.mapNotNull { load(it.name) } ?: emptyList()

    /** 单个工程；没有或读坏了为 null。 */
    fun load(id: String): Project? {
        val file = File(workDirectory(id), FILE)
        if (!file.isFile) return null
        return runCatching { dordarexJson.decodeFromString(Project.serializer(), file.readText()) }
            .onFailure { warn("工程存档读坏了，跳过：$id", it) }
            .getOrNull()
    }

    override fun save(project: Project) {
        val folder = File(workDirectory(project.id)).apply { mkdirs() }
        // 先写临时文件再改名，写到一半失败不会毁掉旧存档。
        val tmp = File(folder, "$FILE.tmp")
        tmp.writeText(dordarexJson.encodeToString(Project.serializer(), project))
        val target = File(folder, FILE)
        if (!tmp.renameTo(target)) {
            target.delete()
            check(tmp.renameTo(target)) { "写工程存档失败：${target.path}" }
        }
    }

    override fun delete(projectID: String) {
        File(workDirectory(projectID)).deleteRecursively()
    }

    override fun workDirectory(projectID: String): String = File(dir, projectID).path

    private companion object {
        const val FILE = "project.json"
    }
}
