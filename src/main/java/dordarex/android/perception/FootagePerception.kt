package dordarex.android.perception

import dordarex.android.storage.MediaFiles
import dordarex.footage.model.FootageIndex
import dordarex.footage.model.Shot
import dordarex.footage.perception.ShotDetector
import dordarex.footage.session.FootagePerceptionRunner
import dordarex.footage.session.FootageProgress
import dordarex.footage.session.NoPictureException
import dordarex.protocol.Keyframe
import dordarex.protocol.Source
import dordarex.protocol.Transcript
import dordarex.session.PerceptionError
import dordarex.session.PerceptionProgress
import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 帧流路线的感知：转写（复用只听入口 [AndroidPerception.transcribeOnly]）+ 切镜 + 逐镜打点
 * （[ShotLabeler] 专管逐镜看图）→ [FootageIndex]。
 *
 * 只读 [Source]；缺模型或没音轨时口播降级为空，不阻断。
 */
class FootagePerception(
    context: Context,
    private val speech: AndroidPerception,
    private val labeler: ShotLabeler = ShotLabeler(context),
    private val onTrace: ((Map<String, Any?>) -> Unit)? = null,
) : FootagePerceptionRunner {

    /**
     * Runs entirely on Dispatchers.Default in a fixed order: transcribe, cut shots, extract one
     * frame per shot while labelling it, then rename frames and build the index. Progress goes
     * CuttingShots, then Labeling per frame, then Done, after any transcription progress.
     */
    override suspend fun run(source: Source, workDirectory: String, onProgress: (FootageProgress) -> Unit): FootageIndex =
        withContext(Dispatchers.Default) {
            val video = MediaFiles.forSourceDirectory(workDirectory, source.id)
            // The work directory holds the imported video; without it nothing can run, so this
            // fails before any directory is created.
            if (!video.isFile) throw PerceptionError.SourceMissing

            val root = File(workDirectory)
            root.mkdirs()

            // 导入时记下的时长不可用时，再从文件元数据里读。
            val duration = if (source.duration > 0) source.duration else probeDuration(video)

            // 一，转写：口播是可选信息，拿不到就为空。
            val transcript = transcribeIfAny(source, workDirectory, onProgress)

            // 二，切镜：画面轴自己切。
            onProgress(FootageProgress.CuttingShots)
            val startedAt = Instant.now()
            // 切镜失败的代价只是"整段当一个镜头"，接住并记一笔。
            val detected = try {
                // Detection is the one step allowed to fail softly; its ranges, frame count and
                // timing feed both the shot list and the trace below.
                ShotFrames.detect(video.absolutePath, duration)
            } catch (c: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown first so the catch-all below cannot turn a cancelled
                // run into the single-shot fallback.
                throw c
            } catch (e: Exception) {
                android.util.Log.w("DordaRex", "切镜头失败，整段当一个镜头", e)
                null
            }
            // On failure the whole video is one shot. For example, a 30.0 s clip becomes range
            // 0.0–30.0, and its keyframe is taken at the midpoint, 15.0 s.
            val shotRanges = detected?.ranges ?: listOf(ShotDetector.Range(0.0, duration))

            // 没有时长或没有镜头就无从抽帧；先确认不是被取消了。
            if (duration <= 0 || shotRanges.isEmpty()) {
                // ensureActive throws if the coroutine was cancelled, so a cancelled run is
                // reported as cancellation rather than as having no picture.
                currentCoroutineContext().ensureActive()
                throw NoPictureException()
            }
            // 每个镜头取中点抽一帧。
            val keyframesAt = shotRanges.map { (it.start + it.end) / 2 }

            // 清掉上一轮残留的 kf-*.jpg，免得旧帧混进这一轮。
            val framesDirectory = File(root, "shots").apply { mkdirs() }
            // Only kf-* files are swept here; stale shot-* files are removed one by one when
            // renaming below.
            framesDirectory.listFiles()?.filter { it.name.startsWith("kf-") }?.forEach { it.delete() }

            // The job is captured once so the per-frame callback can call job?.ensureActive(),
            // which stops extraction between frames after a cancel.
            val job = currentCoroutineContext()[Job]

            // 三，抽帧与打点合一：每抽完一张就交给 ShotLabeler。
            val labelsByTime = HashMap<Double, List<String>>()
            // labelsByTime is keyed by the decoded frame's timestamp. Lookups at the end succeed
            // only when that exact Double equals the Keyframe time returned for the same frame.
            val frames = KeyframeExtractor.extract(
                video.absolutePath,
                keyframesAt,
                framesDirectory,
                512,
                bitmapMaxEdge = 512,
                onFrame = { index, total ->
                    job?.ensureActive()
                    // 进度带上刚落盘的画面；盘上取不到就如实为 null。
                    val path = File(framesDirectory, "kf-$index.jpg").takeIf { it.isFile }?.absolutePath
                    onProgress(FootageProgress.Labeling(index, total, path))
                },
                onDecodedFrame = { timestamp, bitmap ->
                    labelsByTime[timestamp] = labeler.labels(bitmap)
                },
            )
            if (frames.isEmpty()) {
                currentCoroutineContext().ensureActive()
                throw NoPictureException()
            }
            // Maps a zero-based shot index to its frame time. For example, kf-3.jpg at 12.5 s
            // gives 2 → 12.5. Names that do not parse as kf-N.jpg are dropped.
            val timeOf = frameTimesByRequestIndex(frames)

            // 四，索引：kf-N.jpg 的 N 从 1 起，改名为从 0 起的 shot-i.jpg。
            val shots = shotRanges.mapIndexed { index, range ->
                val keyframe = File(framesDirectory, "kf-${index + 1}.jpg")
                val shotImage = File(framesDirectory, "shot-$index.jpg")
                // File.renameTo can fail when the target already exists, so a shot image left from
                // an earlier run is deleted first.
                shotImage.delete()
                // A missing keyframe is not an error. The shot is still recorded with its
                // shots/shot-i.jpg path, and it gets no labels.
                if (keyframe.isFile && !keyframe.renameTo(shotImage)) {
                    throw java.io.IOException("改名失败：${keyframe.name} → ${shotImage.name}")
                }
                // Labels come from the shot index via the frame time, then the labels map. A miss
                // at either step yields an empty list.
                Shot(index, range.start, range.end, "shots/shot-$index.jpg", timeOf[index]?.let { labelsByTime[it] } ?: emptyList())
            }
            onProgress(FootageProgress.Done)
            // startedAt marks the start of shot cutting. When detection failed, the frame, rate
            // and seconds fields are reported as zero.
            onTrace?.invoke(
                mapOf(
                    "at" to startedAt.toString(),
                    "event" to "footage.shots",
                    "source" to source.id,
                    "videoSeconds" to duration,
                    "shots" to shots.size,
                    "frames" to (detected?.frames ?: 0),
                    "samplesPerSecond" to (detected?.samplesPerSecond ?: 0.0),
                    "seconds" to (detected?.seconds ?: 0.0),
                ),
            )
            FootageIndex(source.id, duration, transcript, shots)
        }

    /** 口播是可选信息：模型没下或片里没音轨都降级，不阻断。 */
    private suspend fun transcribeIfAny(
        source: Source,
        workDirectory: String,
        onProgress: (FootageProgress) -> Unit,
    ): dordarex.protocol.Transcript? = try {
        // Speech progress is translated into footage progress. Audio extraction shows as listening
        // with empty text, and other speech phases are not forwarded.
        speech.transcribeOnly(source, workDirectory) { progress ->
            when (progress) {
                is PerceptionProgress.PreparingModel -> onProgress(FootageProgress.PreparingModel(progress.fraction))
                PerceptionProgress.ExtractingAudio -> onProgress(FootageProgress.Listening(""))
                is PerceptionProgress.Transcribing -> onProgress(FootageProgress.Listening(progress.partialText))
                else -> Unit
            }
        }
    } catch (e: CancellationException) {
        // 取消要穿过这里的降级，别被吞掉。
        throw e
    } catch (e: dordarex.session.PerceptionError.NoSpeech) {
        // NoSpeech, like a missing audio track, yields a null transcript. Any other error still
        // propagates and fails the run.
        null
    } catch (e: PcmDecoder.NoAudioTrack) {
        // 静默素材不是坏素材，画面照样打点。
        null
    }

    /** 从 kf-N.jpg 里取出请求序号 N（从 1 起），换成从 0 起的下标对应到帧的时间。 */
    private fun frameTimesByRequestIndex(frames: List<Keyframe>): Map<Int, Double> =
        frames.mapNotNull { kf ->
            kf.imagePath.removePrefix("kf-").removeSuffix(".jpg").toIntOrNull()
                ?.let { it - 1 to kf.time }
        }.toMap()

    /**
     * The metadata duration is in milliseconds, so "90500" becomes 90.5 s. A missing or
     * non-numeric value gives 0.0.
     */
    private fun probeDuration(file: File): Double {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L) / 1_000.0
        } catch (e: Exception) {
            // 读不出时长按 0 处理，交给后面的无画面判定。
            0.0
        } finally {
            // The retriever is released in finally so it is freed even when setDataSource throws.
            retriever.release()
        }
    }
}
