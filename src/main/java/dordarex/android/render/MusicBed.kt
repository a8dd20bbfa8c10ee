package dordarex.android.render

/**
 * 把配乐铺满成片：不够长就从头循环，超出就截断。
 */
object MusicBed {
    /** At most this many pieces; a very short track leaves the rest of a long film silent. */
    const val MAX_PIECES = 600

    /**
     * Back-to-back pieces covering [filmSeconds], each at most [musicSeconds] long. For example,
     * 40 s of music under a 95 s film gives pieces at 0, 40 and 80 s, the last 15 s long.
     * Remainders under a millisecond are dropped.
     */
    fun pieces(musicSeconds: Double, filmSeconds: Double): List<MusicPiece> {
        if (musicSeconds <= 0 || filmSeconds <= 0) return emptyList()
        val pieces = mutableListOf<MusicPiece>()
        var offset = 0.0
        while (pieces.size < MAX_PIECES) {
            val length = minOf(musicSeconds, filmSeconds - offset)
            if (length < 0.001) break
            pieces += MusicPiece(offset, length)
            offset += length
        }
        return pieces
    }
}
