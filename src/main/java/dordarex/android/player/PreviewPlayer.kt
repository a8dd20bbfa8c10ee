package dordarex.android.player

import dordarex.android.render.MusicTrack
import dordarex.protocol.Layout
import dordarex.protocol.localized

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The preview's playback authority: Media3 over a concatenating player.
 *
 * Segments become clipped items over the original source files, optionally led by a
 * title card image. Media-codec video renderer prewarming is enabled so clip starts
 * decode early. An optional music bed loops on a second player that follows this one.
 */
class PreviewPlayer(context: Context) {

    private val app = context.applicationContext

    val player: ExoPlayer = ExoPlayer.Builder(
        app, DefaultRenderersFactory(app).experimentalSetEnableMediaCodecVideoRendererPrewarming(true),
    ).build()

    private val _currentSegment = MutableStateFlow(0)
    val currentSegment: StateFlow<Int> = _currentSegment.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /** width:height of the current video, for the preview frame. */
    private val _aspect = MutableStateFlow(16f / 9f)
    val aspect: StateFlow<Float> = _aspect.asStateFlow()

    /** Seconds into the COMPOSED timeline, title card included. */
    private val _currentTime = MutableStateFlow(0.0)
    val currentTime: StateFlow<Double> = _currentTime.asStateFlow()

    /** True while the title card is up. */
    private val _showsTitle = MutableStateFlow(false)
    val showsTitle: StateFlow<Boolean> = _showsTitle.asStateFlow()

    /** Human copy when playback of the film cannot continue; null while healthy. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * The music level at the current position, once a loaded clip knows it and a music
     * bed is playing; `null` otherwise.
     */
    private val _musicVolume = MutableStateFlow<Float?>(null)
    val musicVolume: StateFlow<Float?> = _musicVolume.asStateFlow()

    /** Music is a second, looping player that only follows the video -- see [syncMusic]. */
    private var music: ExoPlayer? = null
    private var musicDurationMs = 0L

    private var items: List<ClipItem> = emptyList()
    private var titleOffset = 0 // 1 while the title card leads the composition, else 0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = tick()
            // A seek moves the film's position, so the music is re-aligned to it.
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int,
            ) {
                tick()
                // Only seeks re-align the music; ordinary clip transitions leave both players
                // running continuously.
                if (reason == Player.DISCONTINUITY_REASON_SEEK ||
                    reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) syncMusic()
            }
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = updatePlaying()
            override fun onPlaybackStateChanged(playbackState: Int) {
                updatePlaying()
                // At the film's end the music restarts alongside it.
                if (playbackState == Player.STATE_ENDED) music?.seekTo(0)
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Zero-sized reports are skipped so the aspect never divides by zero; non-square
                // pixels are corrected, e.g. 1440x1080 at ratio 4/3 gives about 1.78.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    _aspect.value = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.w("DordaRex", "预览播放出错", error)
                _error.value = localized("这段视频打不开了")
            }
        })
        // Position follows playback at ~10Hz.
        scope.launch {
            // Paused changes arrive through the listener, so polling only while playing is enough;
            // the loop ends when release cancels the scope.
            while (isActive) {
                if (player.isPlaying) tick()
                delay(100)
            }
        }
    }

    /** Compose the whole film: card (optional) then every segment, in order.
     *  @param musicTrack the bed to loop under it, or null for no music. */
    fun load(
        layout: Layout,
        titleImage: File?,
        mediaFile: (sourceID: String) -> File,
        musicTrack: MusicTrack? = null,
    ) = load(
        ClipPlaylist.build(layout), (layout.titleCardDuration * 1000).toLong(), titleImage, mediaFile, musicTrack,
    )

    /**
     * @param titleMs the card's own onscreen length; no card is shown unless it is positive
     * and a [titleImage] is given.
     */
    fun load(
        items: List<ClipItem>,
        titleMs: Long,
        titleImage: File?,
        mediaFile: (sourceID: String) -> File,
        musicTrack: MusicTrack? = null,
    ) {
        this.items = items
        val media = mutableListOf<MediaItem>()
        titleOffset = if (titleImage != null && titleMs > 0) 1 else 0
        // titleImage is checked again so it can be used as non-null below.
        if (titleOffset == 1 && titleImage != null) {
            // Image item with an explicit on-screen duration = the title card.
            media.add(
                MediaItem.Builder()
                    .setUri(Uri.fromFile(titleImage))
                    .setImageDurationMs(titleMs)
                    .build(),
            )
        }
        items.forEach { clip ->
            media.add(
                MediaItem.Builder()
                    .setUri(Uri.fromFile(mediaFile(clip.sourceID)))
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(clip.startMs)
                            .setEndPositionMs(clip.endMs)
                            .build(),
                    )
                    .build(),
            )
        }
        // Stale error and music level are cleared before the new film starts.
        _error.value = null
        _musicVolume.value = null
        player.setMediaItems(media) // resets to the start
        player.prepare()
        // tick runs after setMediaItems so segment, title flag and time describe the new film's
        // first slot.
        tick()
        // Music loads last because syncMusic reads the time tick has just set.
        loadMusic(musicTrack)
    }

    /** Clear the error and prepare the player again. */
    fun retry() {
        _error.value = null
        // Prepares again with the media items already set; nothing is rebuilt.
        player.prepare()
    }

    /** Swap the music bed, or release it when [track] is null. Called by [load]. */
    private fun loadMusic(track: MusicTrack?) {
        if (track == null) {
            music?.release(); music = null; musicDurationMs = 0; _musicVolume.value = null
            return
        }
        // An existing bed player is reused; only its media changes.
        val bed = music ?: ExoPlayer.Builder(app).build().also { music = it }
        bed.setMediaItem(MediaItem.fromUri(Uri.fromFile(track.file)))
        bed.repeatMode = Player.REPEAT_MODE_ONE // loops, never ends
        bed.volume = track.volume.toFloat().coerceIn(0f, 1f)
        // The track's level set above is replaced by the current clip's level when that clip has
        // one.
        applySegmentVolume()
        bed.playWhenReady = player.playWhenReady
        bed.prepare()
        // A duration of zero or less leaves the bed unsynced; see syncMusic.
        musicDurationMs = (track.durationSeconds * 1000).toLong()
        syncMusic()
    }

    /** Keep the bed at the FILM's position, looped: elapsed time modulo its length. */
    private fun syncMusic() {
        val bed = music ?: return
        if (musicDurationMs <= 0) return
        // 95 s into the film over a 40 s bed seeks to 95000 % 40000 = 15000 ms.
        bed.seekTo((_currentTime.value * 1000).toLong() % musicDurationMs)
    }

    /** Jump to the start of that segment and play. */
    fun seekToSegment(index: Int) {
        // With the card leading, segment 0 is media slot 1.
        val mediaIndex = index + titleOffset
        // Indexes outside the playlist are ignored rather than seeking.
        if (mediaIndex in 0 until player.mediaItemCount) {
            player.seekTo(mediaIndex, 0)
            player.play()
        }
    }

    /** The script panes' name for [seekToSegment]. */
    fun seek(index: Int) = seekToSegment(index)

    fun toggle() {
        if (player.isPlaying) {
            player.pause()
            return
        }
        // Playing a finished timeline restarts it, music included.
        if (player.playbackState == Player.STATE_ENDED) {
            // Slot 0 is the card when there is one, so a restart shows it again.
            player.seekTo(0, 0)
            music?.seekTo(0)
        }
        player.play()
    }

    private fun updatePlaying() {
        // playWhenReady stays true after the end or while idle, so those states are excluded;
        // buffering still counts as playing.
        _isPlaying.value = player.playWhenReady && player.playbackState != Player.STATE_ENDED
            && player.playbackState != Player.STATE_IDLE
        // Music follows pause/resume right away rather than on the 100ms poll.
        music?.playWhenReady = _isPlaying.value
        tick()
    }

    private fun tick() {
        val mediaIndex = player.currentMediaItemIndex
        // Segment, title flag and time are all derived from the same index.
        _currentSegment.value = PlaybackClock.segmentIndex(mediaIndex, titleOffset)
        // An empty playlist never reports the card as showing.
        _showsTitle.value = titleOffset == 1 && mediaIndex == 0 && player.mediaItemCount > 0
        _currentTime.value = PlaybackClock.compositionTime(
            mediaIndex, player.currentPosition, items, titleOffset,
        )
        applySegmentVolume()
    }

    /** Apply the current clip's music level, if it has one and music is loaded, and report it. */
    private fun applySegmentVolume() {
        // A clip without a level leaves the bed and the reported level as they were.
        val volume = items.getOrNull(_currentSegment.value)?.musicVolume ?: return
        music?.let {
            // Set only on change, since this runs on every 100ms tick.
            if (it.volume != volume) it.volume = volume
            _musicVolume.value = volume
        }
    }

    fun release() {
        // The scope is cancelled first so the poll loop never touches a released player.
        scope.cancel()
        music?.release(); music = null
        player.release()
    }
}
