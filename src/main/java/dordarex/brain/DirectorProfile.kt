/*
 * Builds a genre's director profile from the prompt and knowledge files in ProtocolFiles, then
 * assembles the system messages for the director and editor roles.
 */
package dordarex.brain

data class DirectorProfile(
    val genre: String,
    val systemPrompt: String,
    val editorPrompt: String,
    val reviewPrompt: String,
    val knowledge: List<String>,
) {
    /**
     * The system prompt comes first, then each knowledge note under a fixed header, all separated
     * by blank lines; two notes give three blocks.
     */
    val directorSystemMessage: String
        get() = (listOf(systemPrompt) + knowledge.map { "参考知识：\n$it" }).joinToString("\n\n")

    val editorSystemMessage: String
        get() = editorPrompt

    class LoadError(message: String) : Exception(message)

    companion object {
        fun load(genre: String = "口播知识分享"): DirectorProfile {
            val root = "director/$genre/"
            // A genre exists when at least one protocol file lives under its directory.
            if (ProtocolFiles.files.keys.none { it.startsWith(root) }) throw LoadError("没有这个体裁：$genre")
            return DirectorProfile(
                genre = genre,
                systemPrompt = read(root, "system.md"),
                editorPrompt = read(root, "editor.md"),
                reviewPrompt = read(root, "review.md"),
                knowledge = ProtocolFiles.files.keys
                    .filter { it.startsWith("${root}knowledge/") && it.endsWith(".md") }
                    .sorted()
                    .map { ProtocolFiles.files.getValue(it) },
            )
        }

        /**
         * A missing file throws LoadError that names its full path.
         */
        private fun read(root: String, name: String): String =
            ProtocolFiles.files["$root$name"] ?: throw LoadError("缺文件：$root$name")
    }
}
