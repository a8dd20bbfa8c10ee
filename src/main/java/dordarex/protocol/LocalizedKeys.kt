package dordarex.protocol

import kotlin.math.min

/**
 * Extracts the string-literal keys from `localized("…")` calls in source text. Calls inside `//`
 * and `/* */` comments are ignored. A key containing `$` cannot be enumerated statically (its text
 * depends on runtime values), so it is returned separately as `templated`.
 *
 * End-of-string is decided lexically (`\"` escapes never close), which keeps a key containing `\"`
 * whole. A key without a closing quote is not reported.
 */
public object LocalizedKeys {

    public class Scan(public val keys: Set<String>, public val templated: Set<String>)

    // `localized(` followed by the opening quote of its first argument.
    private val call = Regex("""\blocalized\(\s*"""")

    public fun extract(source: String): Scan {
        val code = blankComments(source)
        val keys = mutableSetOf<String>()
        val templated = mutableSetOf<String>()

        for (m in call.findAll(code)) {
            val buf = StringBuilder()
            var interp = false
            var i = m.range.last + 1
            reading@ while (i < code.length) {
                val ch = code[i]
                if (ch == '\\' && i + 1 < code.length) {
                    when (val esc = code[i + 1]) {
                        'n' -> buf.append('\n')
                        't' -> buf.append('\t')
                        'r' -> buf.append('\r')
                        else -> buf.append(esc) // \" \\ …
                    }
                    i += 2
                    continue
                }
                when (ch) {
                    '"' -> {
                        (if (interp) templated else keys).add(buf.toString())
                        break@reading
                    }
                    '$' -> {
                        interp = true
                        buf.append(ch)
                        i += 1
                    }
                    else -> {
                        buf.append(ch)
                        i += 1
                    }
                }
            }
        }
        return Scan(keys = keys, templated = templated)
    }

    /** Blank out `//` and (nested) `/* */` comments so calls inside them are not counted. Plain and
     *  `"""…"""` strings are skipped without blanking, so comment markers inside them are not taken
     *  for comments. Preserves newlines and length. */
    private fun blankComments(src: String): String {
        val c = src.toCharArray()
        var i = 0
        // Blank c[a, b), keeping newlines so line numbers survive.
        fun blank(a: Int, b: Int) {
            var j = a
            while (j < b) {
                if (c[j] != '\n') c[j] = ' '
                j += 1
            }
        }
        while (i < src.length) {
            when {
                src.startsWith("//", i) -> {
                    val end = src.indexOf('\n', i).let { if (it < 0) src.length else it }
                    blank(i, end)
                    i = end
                }
                src.startsWith("/*", i) -> {
                    var depth = 1
                    var j = i + 2
                    while (j < src.length && depth > 0) {
                        if (src.startsWith("/*", j)) {
                            depth += 1
                            j += 2
                        } else if (src.startsWith("*/", j)) {
                            depth -= 1
                            j += 2
                        } else {
                            j += 1
                        }
                    }
                    blank(i, j)
                    i = j
                }
                src.startsWith("\"\"\"", i) -> {
                    val end = src.indexOf("\"\"\"", i + 3)
                    i = if (end < 0) src.length else end + 3
                }
                src[i] == '"' -> {
                    // Skip a plain string, escape-aware, without blanking its contents.
                    var j = i + 1
                    while (j < src.length && src[j] != '"') {
                        j += if (src[j] == '\\') 2 else 1
                    }
                    i = min(j + 1, src.length)
                }
                else -> i += 1
            }
        }
        return String(c)
    }
}
