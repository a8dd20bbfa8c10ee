/*
 * Holds one transcription's token strings and their matching timestamp array.
 */
package dordarex.android.perception

class TranscriberResult(
    val tokens: List<String>,
    val timestamps: FloatArray,
)
