package dordarex.android.render

import androidx.media3.common.C
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MusicGainTest {
    @Test
    fun gainFadesInHoldsTheVolumeAndFadesOut() {
        val gain = MusicGain(volume = 0.2, fadeSeconds = 1.0, totalSeconds = 10.0)
        assertEquals(0f, gain.at(0.0), 1e-6f)
        assertEquals(0.1f, gain.at(0.5), 1e-6f)
        assertEquals(0.2f, gain.at(5.0), 1e-6f)
        assertEquals(0.1f, gain.at(9.5), 1e-6f)
        assertEquals(0f, gain.at(10.0), 1e-6f)
        // The fades take at most half the film each.
        val short = MusicGain(1.0, 3.0, 4.0)
        assertEquals(2.0, short.fade, 0.0)
        assertEquals(1f, short.at(2.0), 1e-6f)
        // A piece starting at 10 s reads the film's curve from there.
        assertEquals(0.2f, MusicGainProvider(gain, 3.0).getGainFactorAtSamplePosition(48_000, 48_000), 1e-6f)
    }

    @Test
    fun fullVolumeIsUnityUntilTheEndingFade() {
        val provider = MusicGainProvider(MusicGain(1.0, 1.0, 10.0), 2.0)
        // Film 10 s, fade 1 s, piece from 2 s: unity runs to film second 9, sample 7 s in.
        assertEquals(7L * 100, provider.isUnityUntil(0, 100))
        assertEquals(C.TIME_UNSET, MusicGainProvider(MusicGain(1.0, 1.0, 10.0), 0.0).isUnityUntil(0, 100))
    }

    @Test
    fun bedLoopsCutsAndStopsAtTheLimit() {
        assertEquals(listOf(MusicPiece(0.0, 40.0), MusicPiece(40.0, 40.0), MusicPiece(80.0, 15.0)),
            MusicBed.pieces(40.0, 95.0))
        assertEquals(listOf(MusicPiece(0.0, 30.0)), MusicBed.pieces(120.0, 30.0))
        assertTrue(MusicBed.pieces(0.0, 30.0).isEmpty())
        assertTrue(MusicBed.pieces(10.0, 0.0).isEmpty())
        val many = MusicBed.pieces(1.0, 1000.0)
        assertEquals(MusicBed.MAX_PIECES, many.size)
        assertEquals(599.0, many.last().offsetSeconds, 1e-9)
    }
}
