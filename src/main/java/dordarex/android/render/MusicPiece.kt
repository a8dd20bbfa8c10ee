/*
 * Start in the finished video and length, in seconds, of one music piece.
 */
package dordarex.android.render

data class MusicPiece(
    val offsetSeconds: Double,
    val lengthSeconds: Double,
)
