package dordarex.protocol

/**
 * Platform-free helpers for the word-snapped clip pipeline: turn a [Clip] (and its [WordFix]es) into
 * source time ranges for export, merge contiguous kept spans, and split edits into render units at
 * long pauses.
 */
object ClipResolver {

    /**
     * Transcript-derived timing tolerances (seconds).
     * [filmTailIntoSilence] is used instead of [cutIntoSilence] at the film end. [filmLeadInSilence]
     * reserves pre-roll before speech inside a leading pause at the film start.
     */
    data class Tolerances(
        val leadIn: Double = 0.30,
        val tailOut: Double = 0.30,
        val startSnapWindow: Double = 0.35,
        val cutBeforeOnset: Double = 0.05,
        val endSnapWindow: Double = 0.40,
        val cutIntoSilence: Double = 0.15,
        val filmLeadInSilence: Double = 0.60,
        val filmTailIntoSilence: Double = 0.70,
        val neighborOverlap: Double = 0.05,
        /** A kept range's *internal* pause longer than this splits it into separate render units. */
        val longPause: Double = 0.60,
        /** Minimum spoken length for a render unit (seconds); shorter units merge away. */
        val minimumUnitSeconds: Double = 1.0,
    )

    /**
     * Where a kept clip sits in the concatenated timeline — drives pad placement. [FILM_START] (first
     * clip), [FILM_END] (last clip), [WHOLE] (only clip — both), [INTERIOR] (any other clip).
     */
    enum class Position {
        INTERIOR, FILM_START, FILM_END, WHOLE;

        val isStart: Boolean get() = this == FILM_START || this == WHOLE
        val isEnd: Boolean get() = this == FILM_END || this == WHOLE

        companion object {
            fun of(index: Int, count: Int): Position = when {
                // The single-clip case is checked first because index 0 is both first and last.
                index == 0 && index == count - 1 -> WHOLE
                index == 0 -> FILM_START
                index == count - 1 -> FILM_END
                else -> INTERIOR
            }
        }
    }

    /**
     * Source time range for a kept [clip] spanning words `startWordIndex...endWordIndex`. Snaps the
     * start into a leading pause and the end into a trailing pause when one is near, keeps the range
     * within the neighbour-overlap budget of adjacent words and clamps it to the transcript duration.
     */
    fun timeRange(
        clip: Clip,
        transcript: Transcript,
        tolerances: Tolerances = Tolerances(),
        position: Position = Position.INTERIOR,
    ): ResolvedRange {
        val words = transcript.words
        // Both word indices must be valid for words, or the lookup throws.
        val startWord = words[clip.startWordIndex]
        val endWord = words[clip.endWordIndex]
        // The pause just before the first word: ending near its onset and starting before it.
        val leadingPause = transcript.pauses
            .filter { gap ->
                gap.end >= startWord.start - tolerances.startSnapWindow &&
                    gap.end <= startWord.end && gap.start < startWord.start
            }
            .maxByOrNull { it.end }

        val start = if (leadingPause != null) {
            // At the film start the cut keeps up to filmLeadInSilence of silence before the word
            // but stays cutBeforeOnset inside the pause. For a pause from 1.0 to 2.0 this gives
            // max(1.05, 1.40) = 1.40; an interior clip gives max(1.0, 1.95) = 1.95.
            val preRoll = if (position.isStart) tolerances.filmLeadInSilence else tolerances.cutBeforeOnset
            maxOf(
                leadingPause.start + (if (position.isStart) tolerances.cutBeforeOnset else 0.0),
                leadingPause.end - preRoll,
            )
        } else {
            startWord.start - tolerances.leadIn
        }

        // If the final word is followed closely by a pause, end the cut inside that pause.
        val trailingPause = transcript.pauses
            .filter { it.start >= endWord.start && it.start <= endWord.end + tolerances.endSnapWindow }
            .minByOrNull { it.start }
        val end = if (trailingPause != null) {
            val into = if (position.isEnd) tolerances.filmTailIntoSilence else tolerances.cutIntoSilence
            // At the film end the cut may run into 80% of the pause, elsewhere only half, capped
            // by the matching tolerance. For example, an interior 0.2 s pause gives min(0.15,
            // 0.10) = 0.10 s past its start, and a 2.0 s pause at the film end gives min(0.70,
            // 1.6) = 0.70 s.
            val share = if (position.isEnd) trailingPause.duration * 0.8 else trailingPause.duration / 2
            trailingPause.start + minOf(into, share)
        } else {
            endWord.end + tolerances.tailOut
        }

        // Keep start before the previous word only in the overlap budget, and end no more than the budget past the next.
        val low = if (position.isStart || clip.startWordIndex <= 0) start
        else maxOf(start, words[clip.startWordIndex - 1].end - tolerances.neighborOverlap)
        val high = if (position.isEnd || clip.endWordIndex + 1 >= words.size) end
        else minOf(end, words[clip.endWordIndex + 1].start + tolerances.neighborOverlap)
        val lo = maxOf(0.0, low)
        var hi = minOf(transcript.duration, high)
        if (hi <= lo) hi = minOf(transcript.duration, lo + 0.05) // never a zero-length range
        return ResolvedRange(lo, hi)
    }

    /**
     * Collapse contiguous runs of kept clips from the same source into single clips.
     */
    fun mergeContiguous(clips: List<Clip>): List<Clip> {
        val merged = mutableListOf<Clip>()
        for (clip in clips) {
            val lastClip = merged.lastOrNull()
            // Clips merge only when they share a source and the next starts exactly one word after
            // the last ends; overlapping or reordered clips stay separate.
            if (lastClip != null && lastClip.sourceID == clip.sourceID && clip.startWordIndex == lastClip.endWordIndex + 1) {
                // Concatenate the caption fixes of both clips.
                merged[merged.lastIndex] = lastClip.copy(
                    endWordIndex = clip.endWordIndex,
                    captionFixes = lastClip.captionFixes + clip.captionFixes,
                )
            } else {
                merged.add(clip)
            }
        }
        return merged
    }

    /**
     * Split contiguous kept ranges into render units at pauses longer than [Tolerances.longPause],
     * fold punctuation-only pieces into the previous piece, then merge units whose spoken length is
     * below [Tolerances.minimumUnitSeconds] into a neighbor.
     */
    fun renderUnits(
        clips: List<Clip>,
        transcripts: Map<String, Transcript>,
        tolerances: Tolerances = Tolerances(),
    ): List<Clip> {
        val out = mutableListOf<Clip>()
        for (clip in mergeContiguous(clips)) {
            val transcript = transcripts[clip.sourceID]
            // A source without a transcript passes through unsplit and is never merged as short.
            if (transcript == null) { out.add(clip); continue }
            // Only pauses strictly inside the clip split it, so every piece is non-empty and the
            // last word is never a split point.
            val splits = transcript.pauses
                .filter { it.afterWordIndex >= clip.startWordIndex && it.afterWordIndex < clip.endWordIndex && it.duration > tolerances.longPause }
                .map { it.afterWordIndex }
                .distinct()
                .sorted()
            if (splits.isEmpty()) { out.add(clip); continue }

            val pieces = mutableListOf<Clip>()
            var unitStart = clip.startWordIndex
            // Appending endWordIndex makes the final piece run to the clip end; each piece covers
            // unitStart through split inclusive.
            for (split in splits + clip.endWordIndex) {
                // A fix overlapping the piece's word range is kept, so a fix spanning a split is
                // copied into both pieces.
                val fixes = clip.captionFixes.filter { it.startWordIndex <= split && it.endWordIndex >= unitStart }
                val piece = clip.copy(startWordIndex = unitStart, endWordIndex = split, captionFixes = fixes)
                val pieceWords = transcript.words.subList(unitStart, split + 1)
                val allPunct = pieceWords.all { word -> word.text.all { it.isPunctuationOrWhitespace() } }
                val prev = pieces.lastOrNull()
                // A punctuation-only first piece has no previous piece to fold into, so it stays
                // as its own piece.
                if (allPunct && prev != null) {
                    // A punctuation-only sliver carries no spoken content: end the previous piece past it.
                    pieces[pieces.lastIndex] = prev.copy(endWordIndex = split)
                } else {
                    pieces.add(piece)
                }
                unitStart = split + 1
            }
            out.addAll(mergeShort(pieces, transcript, tolerances.minimumUnitSeconds))
        }
        return out
    }

    /** Spoken seconds of a clip (first word onset → last word end); 0 when indices don't resolve. */
    internal fun spokenSeconds(clip: Clip, transcript: Transcript): Double {
        val words = transcript.words
        // Out-of-range indices count as 0 seconds, so such a unit is always treated as short.
        if (clip.startWordIndex !in words.indices || clip.endWordIndex !in words.indices) return 0.0
        return words[clip.endWordIndex].end - words[clip.startWordIndex].start
    }

    /** Merge render units shorter than [minimum] spoken seconds into a neighbor. */
    internal fun mergeShort(pieces: List<Clip>, transcript: Transcript, minimum: Double): List<Clip> {
        // A single piece, or a non-positive minimum, is returned unchanged even when shorter than
        // the minimum.
        if (pieces.size <= 1 || minimum <= 0.0) return pieces
        val merged = mutableListOf<Clip>()
        var pending: Clip? = null
        for (unit in pieces) {
            // A short unit with no earlier merged unit is held as pending and joined to the next
            // long one. Durations 0.5, 2.0 and 0.3 with a 1.0 minimum collapse into a single unit.
            if (spokenSeconds(unit, transcript) < minimum) {
                val last = merged.removeLastOrNull()
                when {
                    last != null -> merged.add(joined(last, unit))
                    pending != null -> pending = joined(pending, unit)
                    else -> pending = unit
                }
            } else if (pending != null) {
                merged.add(joined(pending, unit)); pending = null
            } else {
                merged.add(unit)
            }
        }
        // A trailing pending unit joins the last merged unit, or stands alone if all units were
        // short.
        if (pending != null) {
            val last = merged.removeLastOrNull()
            merged.add(if (last != null) joined(last, pending) else pending)
        }
        return merged
    }

    private fun joined(a: Clip, b: Clip): Clip = a.copy(
        startWordIndex = minOf(a.startWordIndex, b.startWordIndex),
        endWordIndex = maxOf(a.endWordIndex, b.endWordIndex),
        captionFixes = a.captionFixes + b.captionFixes.filter { it !in a.captionFixes },
    )
}
