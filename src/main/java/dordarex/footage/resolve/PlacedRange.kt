/*
 * Holds one output range of footage by source and seconds, tagged with the plan segment it came
 * from.
 */
package dordarex.footage.resolve

import dordarex.protocol.Clip

/**
 * 一段"从哪一秒到哪一秒"。成片就是这串段连起来。
 */
data class PlacedRange(
    val segmentIndex: Int,
    val sourceID: String,
    val start: Double,
    val end: Double,
    val kind: Kind,
    val overlayText: String? = null,
    /** 句子段才有；镜头段为 null。 */
    val clip: Clip? = null,
) {
    enum class Kind {
        SHOT,
        SPEECH,
    }

    /**
     * Not clamped here, so an end before start gives a negative value.
     */
    val duration: Double get() = end - start
}
