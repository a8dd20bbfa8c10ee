/*
 * Feeds a GainProcessor per-sample music gain by turning a piece's sample position into seconds of
 * the finished video and reading MusicGain's curve there.
 */
package dordarex.android.render

import androidx.media3.common.C
import androidx.media3.common.audio.GainProcessor

// 把采样位置换算成秒，再到整条成片的配乐音量曲线上取值
class MusicGainProvider(private val gain: MusicGain, private val offsetSeconds: Double) : GainProcessor.GainProvider {
    /**
     * At 48000 Hz, sample 96000 with an offset of 10 reads the curve at 12 seconds.
     */
    override fun getGainFactorAtSamplePosition(samplePosition: Long, sampleRate: Int): Float =
        gain.at(offsetSeconds + samplePosition.toDouble() / sampleRate)

    // 低于 1 时没有单位增益区间；否则一直是 1，直到结尾淡出开始
    override fun isUnityUntil(samplePosition: Long, sampleRate: Int): Long =
        if (getGainFactorAtSamplePosition(samplePosition, sampleRate) < 1f) C.TIME_UNSET
        else maxOf((((gain.totalSeconds - gain.fade - offsetSeconds) * sampleRate).toLong()), samplePosition + 1)
}
