package dordarex.protocol

/** Builds the edit suggestions for a clip from its duration and speaker count:
 *
 *   - Long form (> 20 min): a split-by-topic and a three-minute highlight suggestion.
 *   - Otherwise: a one-minute highlight suggestion.
 *   - With two or more speakers: one "keep only this speaker" suggestion per speaker, as room allows.
 *   - Always a filler/stutter trim, then optional offers for any spare slots. */
object EditSuggestions {
    /** Maximum number of suggestions returned. */
    const val MAX_COUNT = 6

    /** A clip longer than this is "long form". */
    const val LONG_FORM_SECONDS = 20.0 * 60.0

    /**
     * @param duration     the clip duration in seconds.
     * @param speakerCount the speaker count; two or more adds per-speaker suggestions.
     * Returns ≤ [MAX_COUNT] suggestions.
     */
    fun make(
        duration: Double,
        speakerCount: Int,
    ): List<EditSuggestion> {
        val base = mutableListOf<EditSuggestion>()
        if (duration > LONG_FORM_SECONDS) {
            base += EditSuggestion(localized("片子长，一条讲不完。按话题拆开，每条各说一件事。"), localized("按主题切成几条短视频"))
            base += EditSuggestion(localized("只留最值得听的那几段，压到三分钟。"), localized("剪成三分钟精华"))
        } else {
            base += EditSuggestion(localized("挑出最有信息量的几句，凑成一分钟。"), localized("剪成一分钟精华"))
        }
        val trim = EditSuggestion(localized("内容一句不少，只去掉重复、卡壳和口头禅。"), localized("去掉口误和废话，内容全保留"))

        val perSpeaker = if (speakerCount >= 2) labels(speakerCount).map { person(it) } else emptyList()
        // Leave one slot for the trim suggestion.
        val room = MAX_COUNT - 1 - base.size
        // room is 3 for long form and 4 otherwise. A long clip with 5 speakers keeps A, B, C, and
        // the trim then makes 6, so no optional offer fits.
        val keptPerSpeaker = if (perSpeaker.size > room) perSpeaker.take(room.coerceAtLeast(0)) else perSpeaker
        val out = (base + keptPerSpeaker + trim).toMutableList()
        // Fill any spare slots with the optional offers.
        for (spare in optional) {
            if (out.size < MAX_COUNT) out += spare
        }
        return out
    }

    /** Optional offers that leave the content untouched. */
    private val optional: List<EditSuggestion>
        get() =
            listOf(
                EditSuggestion(localized("原片一刀不剪，补上字幕和标题卡。"), localized("只加字幕和片头，内容不动")),
                EditSuggestion(localized("画面不动，给片子加个更抓人的片头标题。"), localized("加一个片头标题")),
            )

    private fun person(label: String): EditSuggestion = EditSuggestion(localized("按人物切：只留 %s 说的句子，别人的不要。", label), localized("只留 %s 的话", label))

    /** Speaker labels "A", "B", … wrapping after "Z". */
    private fun labels(count: Int): List<String> = (0 until count).map { ('A'.code + (it % 26)).toChar().toString() }
}
