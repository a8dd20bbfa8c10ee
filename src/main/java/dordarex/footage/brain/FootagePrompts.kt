package dordarex.footage.brain

import dordarex.footage.FootageFiles

/**
 * 素材模式的 system prompt + 知识文档。
 * 由 [FootageFiles] 从包内读出。
 */
data class FootagePrompts(
    val diagnose: String,
    val system: String,
    /** 剪辑 AI 的 system。 */
    val editor: String,
    /** 校审 AI 的 system。 */
    val review: String,
    /** 知识文档，按文件名序——跟 system 拼成导演的完整 system message。 */
    val knowledge: List<String>
) {
    /** 导演调 AI 用的完整 system message：system.md + 知识文档。 */
    val directorSystemMessage: String
        get() = (listOf(system) + knowledge.map { "参考知识：\n$it" }).joinToString("\n\n")

    class LoadError(message: String) : Exception(message)

    companion object {
        fun load(): FootagePrompts {
            // Any missing required prompt file fails the whole load, naming the file.
            fun read(name: String) = FootageFiles.files[name]
                ?: throw LoadError("缺文件：$name")

            // Sorted by path so knowledge order is stable; an empty folder leaves just system.md.
            val knowledge = FootageFiles.files.keys
                .filter { it.startsWith("knowledge/") && it.endsWith(".md") }
                .sorted()
                .map { FootageFiles.files.getValue(it) }

            return FootagePrompts(
                diagnose = read("diagnose.md"),
                system = read("system.md"),
                editor = read("editor.md"),
                review = read("review.md"),
                knowledge = knowledge
            )
        }
    }
}
