package dordarex.android.render

/**
 * 整条成片上的配乐音量曲线：开头淡入、结尾淡出，中间保持 [volume]。
 * 淡入淡出各不超过成片长度的一半。
 */
class MusicGain(val volume: Double, fadeSeconds: Double, val totalSeconds: Double) {
    /** 实际的淡入淡出时长 */
    val fade: Double = minOf(fadeSeconds, totalSeconds / 2).coerceAtLeast(0.0)

    /**
     * The level at [seconds] on the film's timeline. For example, volume 0.2 with a 1 s fade
     * gives 0.1 at 0.5 s, 0.2 in the middle and 0 at the very end.
     */
    fun at(seconds: Double): Float {
        val ramp = if (fade <= 0) 1.0 else minOf(seconds / fade, (totalSeconds - seconds) / fade, 1.0)
        return (volume.coerceIn(0.0, 1.0) * ramp.coerceIn(0.0, 1.0)).toFloat()
    }
}
