package dordarex.protocol

/**
 * Locale of Agent-facing copy: the strings that flow into the user's Agent — tool
 * descriptions and errors returned by the commands.
 *
 * Source strings are Chinese and double as lookup keys. A non-"zh" install maps them through
 * its table; a key without a translation falls back to the source string.
 */
internal object Copy {
    /** Written by [install], read from any thread. */
    @Volatile var language: String = "zh"
        private set

    @Volatile private var table: Map<String, String> = emptyMap()

    fun install(language: String, table: Map<String, String> = EnglishCopy.table) {
        Copy.language = language
        // A "zh" install keeps an empty table, so lookup always yields null and callers use the
        // key.
        Copy.table = if (language == "zh") emptyMap() else table
    }

    /**
     * The translation of [key]; null in a "zh" install or when the table has none, which
     * means use the source string.
     */
    internal fun lookup(key: String): String? = if (language == "zh") null else table[key]

    /**
     * Locale-free formatting: `%d` and `%s` both render their argument with toString (a whole
     * Double or Float under `%d` prints without a fraction), `%%` is a literal percent, and
     * explicit argument indexing (`%2$s`) allows reordering. Anything else throws
     * [IllegalArgumentException].
     */
    internal fun format(pattern: String, args: Array<out Any?>): String {
        val out = StringBuilder(pattern.length + 16)
        var nextArg = 0
        var i = 0
        while (i < pattern.length) {
            val c = pattern[i]
            if (c != '%') { out.append(c); i++; continue }
            // A lone '%' at the very end throws.
            if (i + 1 >= pattern.length) {
                throw IllegalArgumentException("格式串末尾孤零零一个 %：$pattern")
            }
            if (pattern[i + 1] == '%') { out.append('%'); i += 2; continue }
            // Digits are an argument index only when a '$' follows them.
            var convAt = i + 1
            var j = i + 1
            while (j < pattern.length && pattern[j].isDigit()) j++
            val explicit = if (j > i + 1 && j < pattern.length && pattern[j] == '$') {
                convAt = j + 1
                pattern.substring(i + 1, j).toInt() - 1
            } else -1
            require(convAt < pattern.length) { "格式串不完整：$pattern" }
            val conv = pattern[convAt]
            require(conv == 'd' || conv == 's') {
                "只支持 %d 和 %s，遇到 %$conv：$pattern"
            }
            // An explicit index does not advance nextArg. "%2$s %s" renders args[1], then args[0].
            val index = if (explicit >= 0) explicit else nextArg++
            require(index < args.size) {
                "格式串要第 ${index + 1} 个参数，只给了 ${args.size} 个：$pattern"
            }
            out.append(render(args[index], conv))
            i = convAt + 1
        }
        return out.toString()
    }

    private fun render(value: Any?, conv: Char): String {
        // Under `%d` a whole Double prints without its fraction; everything else keeps the
        // plain toString path.
        if (conv == 'd' && value is Double) {
            // 3.0 renders as "3" and 2.5 as "2.5".
            return if (value == value.toLong().toDouble()) {
                value.toLong().toString()
            } else value.toString()
        }
        if (conv == 'd' && value is Float) return render(value.toDouble(), conv)
        // A null argument renders as "null".
        return value.toString()
    }
}
