/*
 * Turns an ASR engine's token strings and their per-token timestamps into numbered WordToken
 * entries. Tokens are first merged into words with start times under the chosen PieceRule. Each
 * word's end is then taken from the next word's start, and every time is shifted by timeOffset and
 * rounded.
 */
package dordarex.android.perception

import dordarex.protocol.WordToken
import dordarex.protocol.roundHalfAwayFromZero

/**
 * tokens + timestamps → [WordToken](秒)。token 的合并方式随 ASR 引擎的发行形态走:
 * `SENTENCE_PIECE` 以空格或 ▁ 开头的 token 起一个新词,`SUFFIX_AT` 以 `@@` 结尾的 token 续接下一个。
 */
object TokenWords {

    /** 怎么把连续 token 切成 word —— 取决于 ASR 引擎的发行形态。 */
    enum class PieceRule { SUFFIX_AT, SENTENCE_PIECE }

    private const val MARKER: Char = '▁'

    // 修剪后落在此集合内的 token 直接丢弃。
    private val DROPPED = setOf("<blk>", "<blank>", "<unk>", "<s>", "</s>", "<sos/eos>", "<pad>", "<eps>")

    fun words(
        tokens: List<String>,
        timestamps: FloatArray,
        windowSeconds: Double,
        indexOffset: Int,
        timeOffset: Double,
        pieces: PieceRule = PieceRule.SUFFIX_AT,
    ): List<WordToken> {
        class Piece(val text: String, val start: Double)

        val merged = ArrayList<Piece>()
        var cur: StringBuilder? = null
        var curStart = 0.0

        fun flush() {
            cur?.let { merged.add(Piece(it.toString(), curStart)) }
            cur = null
        }

        // Whether a token continues the current word is decided from the raw text, before trimming
        // removes its leading space.
        tokens.forEachIndexed { i, raw ->
            val continuation = raw.startsWith(" ").not() && raw.startsWith(MARKER.toString()).not()
            val tok = raw.trim()                                 // dropped-set membership needs a trimmed key
            if (tok in DROPPED) return@forEachIndexed

            // A token without its own timestamp takes the last one, or 0.0 when the array is
            // empty.
            val t = timestamps.getOrNull(i)?.toDouble()
                ?: timestamps.lastOrNull()?.toDouble()
                ?: 0.0

            when (pieces) {
                PieceRule.SENTENCE_PIECE -> {
                    // piece 小写后拼接;不以空格或 ▁ 开头的 piece 续接到当前词上。
                    val piece = tok.trimStart(MARKER, ' ')
                    val cleaned = piece.lowercase()
                    if (cleaned.isEmpty()) return@forEachIndexed
                    val b = cur
                    // Example: ▁Hel, lo, ▁World give hello and world. A first piece with no marker
                    // still opens a word, because no word is open yet.
                    if (continuation && b != null) {
                        b.append(cleaned)
                    } else {
                        flush()
                        cur = StringBuilder(cleaned)
                        curStart = t
                    }
                }

                PieceRule.SUFFIX_AT -> {
                    val atEnd = tok.endsWith("@@")
                    val clean = tok.removeSuffix("@@")
                    val b = cur
                    // Pieces join an open word, and the first piece without @@ closes it. For
                    // example, hel@@, lo, world give hello and world, with hello starting at the
                    // time of hel.
                    if (b != null) {
                        b.append(clean)
                        if (!atEnd) flush()
                    } else if (atEnd) {
                        cur = StringBuilder(clean)
                        curStart = t
                    } else {
                        merged.add(Piece(clean, t))
                    }
                }
            }
        }
        flush()

        return merged.mapIndexed { i, m ->
            val end = if (i + 1 < merged.size) {
                // Each end is the next word's start, but never earlier than the word's own start.
                maxOf(merged[i + 1].start, m.start)
            } else {
                // The last word lasts 0.25 s, capped at windowSeconds. A start of 9.9 in a 10.0
                // window ends at 10.0, and a start past the window gives zero length.
                maxOf(m.start, minOf(m.start + 0.25, windowSeconds))
            }
            WordToken(
                index = indexOffset + i,
                text = m.text,
                start = (m.start + timeOffset).toMillis(),
                end = (end + timeOffset).toMillis(),
            )
        }
    }

    /**
     * Scales to milliseconds, passes the value through roundHalfAwayFromZero, and scales back to
     * seconds.
     */
    private fun Double.toMillis(): Double = roundHalfAwayFromZero(this * 1000.0) / 1000.0
}
