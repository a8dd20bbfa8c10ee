package dordarex.protocol

/**
 * Half-width display units, the measure for title and overlay text fit.
 * Half = Latin/digits/punctuation, full = CJK/kana/hangul/fullwidth forms.
 */
object DisplayWidth {
    fun units(s: String): Double {
        var total = 0.0
        // "AI剪辑" measures 0.5 + 0.5 + 1 + 1 = 3.0.
        forEachCodePoint(s) { cp, _ -> total += width(cp); true }
        return total
    }

    /**
     * [s] shortened to fit [maxUnits]: whole code points only (never strands a
     * UTF-16 surrogate), measured with the same width model [units] uses, so a
     * truncated string re-measures at ≤ maxUnits. Trailing whitespace is trimmed.
     */
    fun truncate(s: String, maxUnits: Double = 14.0): String {
        val out = StringBuilder()
        var total = 0.0
        forEachCodePoint(s) { cp, cpText ->
            val next = total + width(cp)
            // Stops at the first code point that would overflow, even if a narrower one after it
            // would still fit.
            if (next > maxUnits) return@forEachCodePoint false
            out.append(cpText)
            total = next
            true
        }
        // Trimming happens after measuring, so the result can be narrower than maxUnits.
        return out.toString().trimEnd()
    }

    /** Whole-code-point walk: surrogate pairs stay intact; [body] returns false to stop. */
    private inline fun forEachCodePoint(text: String, body: (Int, String) -> Boolean) {
        var i = 0
        while (i < text.length) {
            val high = text[i]
            // An unpaired surrogate is measured alone as its own code unit.
            val cp = if (high.isHighSurrogate() && i + 1 < text.length && text[i + 1].isLowSurrogate()) {
                ((high.code - 0xD800) shl 10) + (text[i + 1].code - 0xDC00) + 0x10000
            } else {
                high.code
            }
            val cpText = text.substring(i, i + if (cp >= 0x10000) 2 else 1)
            if (!body(cp, cpText)) return
            i += if (cp >= 0x10000) 2 else 1
        }
    }

    private fun width(cp: Int): Double = if (isFullWidth(cp)) 1.0 else 0.5

    private fun isFullWidth(v: Int): Boolean = when {
        v in 0x1100..0x115F || v in 0x2E80..0x303E || v in 0x3041..0x33FF ||
            v in 0x3400..0x4DBF || v in 0x4E00..0xA000 || v in 0xA000..0xA4CF ||
            v in 0xAC00..0xD7A3 || v in 0xF900..0xFAFF || v in 0xFE30..0xFE4F ||
            v in 0xFF00..0xFF60 || v in 0xFFE0..0xFFE6 || v in 0x20000..0x2FFFD ||
            v in 0x30000..0x3FFFD -> true
        else -> false
    }
}
