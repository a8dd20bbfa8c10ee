/*
 * Maps a time in seconds to an OverlayFrame: the title card covers the opening, and after it the
 * first cue whose half-open range holds the time sets the cue index and a fade alpha.
 */
package dordarex.android.render

import dordarex.protocol.CaptionCue

/**
 * 按时间给出片头和字幕的叠层状态，字幕进出时淡入淡出
 */
class OverlayTimeline(
    val cues: List<CaptionCue>,
    /** 片头时长；0 表示没有片头 */
    val titleDuration: Double,
) {
    /** 某一刻画面上的叠层 */
    fun frame(seconds: Double): OverlayFrame {
        if (titleDuration > 0 && seconds < titleDuration) return OverlayFrame(true, null, 1f)
        val i = cues.indexOfFirst { seconds >= it.start && seconds < it.end }
        if (i < 0) return OverlayFrame.EMPTY
        val cue = cues[i]
        val len = maxOf(cue.end - cue.start, 0.01)
        // 淡入淡出各不超过字幕长度的一半
        val fade = minOf(FADE_SECONDS, len / 2)
        val elapsed = seconds - cue.start
        val ahead = cue.end - seconds
        // A 0.1 s cue fades over 0.05 s each way; 0.02 s in, alpha is 0.4.
        val alpha = when {
            elapsed < fade -> elapsed / fade
            ahead < fade -> ahead / fade
            else -> 1.0
        }
        return OverlayFrame(false, i, alpha.toFloat().coerceIn(0f, 1f))
    }

    companion object {
        const val FADE_SECONDS = 0.08
    }
}
