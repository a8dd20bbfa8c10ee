package dordarex.protocol

/**
 * Duration check for edit plans. The app measures what the plan will really run and, when that
 * misses the stated target beyond tolerance, produces the rework instruction and the UI notes.
 *
 * The measured total sums the rendered units through ClipResolver, so it reports what the
 * timeline will show.
 */
object PlanDuration {

    /** Relative band around the stated target: the plan passes within target * (1 ± tolerance). */
    const val tolerance = 0.25

    /** The duration the plan will actually render: ClipResolver sums, boundary rules included. */
    fun total(plan: EditPlan, transcripts: Map<String, Transcript>): Double {
        // Summing render units rather than plan.clips lets the total follow ClipResolver's
        // grouping of clips, which may differ in count.
        val units = ClipResolver.renderUnits(plan.clips, transcripts)
        // A unit whose source has no transcript adds 0.0 rather than failing.
        return units.withIndex().sumOf { (i, clip) ->
            val transcript = transcripts[clip.sourceID] ?: return@sumOf 0.0
            // Each unit's index and the unit count give its Position, so first and last units get
            // their boundary rules in the sum.
            ClipResolver.timeRange(clip, transcript, position = ClipResolver.Position.of(i, units.size)).duration
        }
    }

    enum class Deviation { TOO_LONG, TOO_SHORT }

    /**
     * Which way the plan misses the stated target, or null when it is within bounds (or no target).
     * `availableSeconds` guards TOO_SHORT: when the sources cannot cover the lower bound, no rework
     * is triggered.
     */
    fun deviation(total: Double, targetSeconds: Int, availableSeconds: Double): Deviation? {
        // A zero or negative target means no target, so there is never a deviation.
        if (targetSeconds <= 0) return null
        val target = targetSeconds.toDouble()
        // Target 60 gives a band of 45 to 75 seconds; 80 returns TOO_LONG.
        if (total > target * (1 + tolerance)) return Deviation.TOO_LONG
        val lower = target * (1 - tolerance)
        // With target 60 and only 40 seconds of source, a 30-second plan returns null, since no
        // rework could reach 45.
        if (total < lower && availableSeconds >= lower) return Deviation.TOO_SHORT
        return null
    }

    /** The rework instruction sent as the last user turn of the same conversation. */
    fun reworkInstruction(total: Double, targetSeconds: Int, deviation: Deviation): String {
        val measured = total.roundHalfAwayFromZero().toInt()
        val target = targetSeconds.toDouble()
        // Bounds are rounded half away from zero: target 10 gives 7.5 → 8 and 12.5 → 13.
        val lower = (target * (1 - tolerance)).roundHalfAwayFromZero().toInt()
        val higher = (target * (1 + tolerance)).roundHalfAwayFromZero().toInt()
        return when (deviation) {
            Deviation.TOO_LONG ->
                "App 实测这版成片约 ${measured} 秒，目标 ${targetSeconds} 秒，超出允许范围（${lower}–${higher} 秒）。" +
                "请在当前计划上删掉信息增量最低的整段（优先删重复论述和过渡句），把总时长压进 ${lower}–${higher} 秒；" +
                "不要靠 exclude 抠字数，钩子和方案结构保留。方案要求内容不动的话，计划原样交回。"
            Deviation.TOO_SHORT ->
                "App 实测这版成片约 ${measured} 秒，目标 ${targetSeconds} 秒，短于允许范围（${lower}–${higher} 秒）。" +
                "请在当前计划上从逐字稿里补回方案需要、信息增量高的整句（优先补方案结构里还空着的段和关键论点），" +
                "把总时长补进 ${lower}–${higher} 秒；不要编造，不要为凑时长加重复内容。"
        }
    }

    /** UI note lines. */
    fun reworkedNote(firstTotal: Double, targetSeconds: Int): String =
        localized("第一版约 %d 秒，离目标 %d 秒太远，已让剪辑师按目标返工一次", firstTotal.roundHalfAwayFromZero().toInt(), targetSeconds)

    fun stillOffNote(total: Double, targetSeconds: Int): String =
        localized("返工后约 %d 秒，离目标 %d 秒仍然较远", total.roundHalfAwayFromZero().toInt(), targetSeconds)

    fun reworkFailedNote(total: Double, targetSeconds: Int): String =
        localized("时长返工没成功，先交第一版（约 %d 秒，目标 %d 秒）", total.roundHalfAwayFromZero().toInt(), targetSeconds)
}
