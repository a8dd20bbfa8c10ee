/*
 * Decoded audio samples with their rate; duration is the sample count divided by the rate, in
 * seconds.
 */
package dordarex.android.perception

class DecodedAudio(
    val samples: FloatArray,
    val sampleRate: Int
) {
    val duration: Double
        get() = samples.size.toDouble() / sampleRate
}
