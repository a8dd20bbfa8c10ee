package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class EditPlan(
    val clips: List<Clip>,
    val captionStyleID: String = "clean",
    val titleCard: TitleCard? = null,
    val music: MusicSpec? = null,
    val aspect: String = "source",
    val proposed: List<SentenceClip>? = null,
) {
    /** The sentence-segment indices of the clips from the same source whose word range overlaps
     *  [coveredBy], distinct and sorted. Clips without a `sentenceClipIndex` are skipped, so the
     *  result is empty when no overlapping clip has one. */
    fun sentenceSegmentIndices(coveredBy: Clip): List<Int> =
        clips.filter {
            // Both bounds are inclusive, so clips spanning words 3–5 and 5–8 count as overlapping.
            it.sourceID == coveredBy.sourceID &&
                it.startWordIndex <= coveredBy.endWordIndex &&
                it.endWordIndex >= coveredBy.startWordIndex
        }.mapNotNull { it.sentenceClipIndex }.distinct().sorted()

    companion object {
        /** Shared label for sentence-segment indices (one or many); null when [indices] is empty. */
        fun segmentLabel(indices: List<Int>): String? {
            val first = indices.firstOrNull() ?: return null
            val last = indices.last()
            return when {
                indices.size == 1 -> localized("第 %d 段", first + 1)
                // For sorted, distinct indices, no gaps means a run: [2, 3, 4] becomes 3–5, since
                // indices are zero-based and labels one-based.
                last - first + 1 == indices.size -> localized("第 %d–%d 段", first + 1, last + 1)
                else -> localized("第 %s 段", indices.joinToString(localized("、")) { "${it + 1}" })
            }
        }
    }
}
