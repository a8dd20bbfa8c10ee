package dordarex.footage.model

import dordarex.protocol.LooseStringListSerializer
import kotlinx.serialization.Serializable

/**
 * One picked clip from a source: either a shot range or a sentence range.
 *
 * Numeric, list and text fields are decoded with the lenient `Loose*` serializers.
 */
@Serializable
data class FootageSegment(
    val sourceID: String,
    @Serializable(with = LooseIntSerializer::class) val startShot: Int? = null,
    @Serializable(with = LooseIntSerializer::class) val endShot: Int? = null,
    @Serializable(with = LooseIntSerializer::class) val startSentence: Int? = null,
    @Serializable(with = LooseIntSerializer::class) val endSentence: Int? = null,
    @Serializable(with = LooseStringListSerializer::class) val exclude: List<String> = emptyList(),
    @Serializable(with = LooseTextSerializer::class) val overlayText: String? = null,
    val purpose: String = "",
) {
    /** Sentence range if both sentence bounds are set, else shot range if both shot bounds are set, else null. */
    val kind: SegmentKind?
        get() {
            val ss = startSentence
            val es = endSentence
            // When both ranges are complete, the sentence range wins and the shot bounds are
            // ignored.
            if (ss != null && es != null) return SegmentKind.Sentences(ss, es)
            val s = startShot
            val e = endShot
            // A half-set sentence range falls through to here. For example, startSentence=3 with
            // no endSentence, plus shots 1 and 4, gives Shots(1, 4).
            if (s != null && e != null) return SegmentKind.Shots(s, e)
            return null
        }
}
