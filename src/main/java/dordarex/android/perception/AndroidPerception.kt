package dordarex.android.perception

import dordarex.android.storage.MediaFiles
import dordarex.protocol.KeyframeSampler
import dordarex.protocol.Pause
import dordarex.protocol.PauseDetector
import dordarex.protocol.PunctuationMerge
import dordarex.protocol.SilenceDetector
import dordarex.protocol.Source
import dordarex.protocol.Transcript
import dordarex.protocol.WordToken
import dordarex.protocol.localized
import dordarex.session.PerceptionError
import dordarex.session.PerceptionProgress
import dordarex.session.PerceptionRunner

import android.content.Context
import android.util.Log

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The on-device [PerceptionRunner]: transcribes a source, labels speakers, derives
 * pauses, punctuates, and then samples keyframes and checks for burned-in captions.
 */
class AndroidPerception(
    context: Context,
    modelDirectory: File,
    /** Receives a timing/error record for the speaker and punctuation passes. */
    private val onTrace: ((Map<String, Any>) -> Unit)? = null,
    private val transcriber: Transcriber =
        ParaformerTranscriber(File(modelDirectory, "paraformer-zh")),
    private val punctuator: Punctuator = Punctuator(File(modelDirectory, "punct-ct/model.int8.onnx")),
    /** Optional: without a diarizer every take is treated as single-speaker. */
    private val diarizer: SpeakerDiarizer? = SpeakerDiarizer(File(modelDirectory, "speaker")),
    /** The interface language decides which speech and punctuation models serve a
     * take. English only ever uses the English models; with them missing the take
     * fails with [PerceptionError.ModelUnavailable]. */
    private val transcriptionLocale: () -> String = { "zh-CN" },
    /** Lazy and nullable: a missing English model surfaces as an error at transcribe
     * time rather than at construction. */
    private val createEnglishTranscriber: () -> Transcriber? = { null },
    private val createEnglishPunctuator: () -> EnglishPunctuator? = { null },
) : PerceptionRunner {

    // Only the application context is kept, so the runner does not hold onto the context it was
    // given.
    private val captions: BurnedInCaptionDetector =
        BurnedInCaptionDetector(context.applicationContext)

    /** Serializes model use so two sources never transcribe/diarize in parallel. */
    private val lock = Mutex()

    override suspend fun run(
        source: Source,
        workDirectory: String,
        onProgress: (PerceptionProgress) -> Unit
    ): Transcript = withContext(Dispatchers.Default) {
        // The lock stays held through keyframe extraction, so run excludes every other run or
        // transcribeOnly for the whole take. Mutex is not reentrant, so transcribeLocked must
        // never take the lock itself.
        lock.withLock {
            val media = MediaFiles.forSourceDirectory(workDirectory, source.id)
            if (!media.isFile) throw PerceptionError.SourceMissing

            val transcript = transcribeLocked(source, media, onProgress)
            val duration = transcript.duration

            val keyframeTimes = KeyframeSampler.sampleTimes(duration)
            onProgress(PerceptionProgress.ExtractingKeyframes(0, keyframeTimes.size))
            val captionCollector = captions.collector(duration)
            val backdropCollector = CaptionBackdrop.Collector(duration)
            val keyframes = KeyframeExtractor.extract(
                media.absolutePath,
                keyframeTimes,
                File(workDirectory, "keyframes"),
                maxDimension = 1024,
                onFrame = { done, total ->
                    onProgress(PerceptionProgress.ExtractingKeyframes(done, total))
                },
                onDecodedFrame = { time, image ->
                    captionCollector.offer(time, image)
                    backdropCollector.offer(time, image)
                },
            )
            onProgress(PerceptionProgress.CheckingCaptions)
            // The collectors are fed only through onDecodedFrame, so their results are read after
            // extract has returned.
            val hasBurnedInCaptions = captionCollector.result()
            val captionBackdrop = backdropCollector.result()
            onProgress(PerceptionProgress.Done)
            return@withLock transcript.copy(
                keyframes = keyframes,
                burnedInCaptions = hasBurnedInCaptions,
                brightCaptionArea = captionBackdrop,
            )
        }
    }

    suspend fun transcribeOnly(
        source: Source,
        workDirectory: String,
        onProgress: (PerceptionProgress) -> Unit
    ): Transcript = withContext(Dispatchers.Default) {
        lock.withLock {
            val media = MediaFiles.forSourceDirectory(workDirectory, source.id)
            if (!media.isFile) throw PerceptionError.SourceMissing
            transcribeLocked(source, media, onProgress)
        }
    }

    /** The transcript half of [run]; the caller holds [lock]. Decode → silence
     * detection → transcribe (with the speaker pass alongside) → pauses → punctuation. */
    @Throws(PerceptionError.ModelUnavailable::class, PerceptionError.NoSpeech::class, IOException::class)
    private suspend fun transcribeLocked(
        source: Source,
        media: File,
        onProgress: (PerceptionProgress) -> Unit
    ): Transcript {
        // English takes the English models; the window split, word-building and
        // punctuation merge are shared by both languages.
        val takeLanguage = transcriptionLocale()
        // Any tag starting with "en" ("en", "en-US") selects the English models. Every other tag
        // uses the default transcriber and punctuator.
        val english = takeLanguage.startsWith("en")
        val transcriber = if (english) {
            createEnglishTranscriber()
                ?: throw PerceptionError.ModelUnavailable(
                    localized("英文模型还没下载，到「模型」里下")
                )
        } else {
            transcriber
        }
        try {
            transcriber.prepare { onProgress(PerceptionProgress.PreparingModel(it)) }
        } catch (error: Exception) {
            // Any failure while preparing becomes ModelUnavailable. When the error has no message,
            // its class name is used instead.
            throw PerceptionError.ModelUnavailable(error.message ?: error.javaClass.simpleName)
        }
        onProgress(PerceptionProgress.ExtractingAudio)
        val decoded = PcmDecoder.decode(media.absolutePath)
        val silences = SilenceDetector.silentRegions(decoded.samples, decoded.sampleRate)
        // The live line shows the tail of the text transcribed so far.
        onProgress(PerceptionProgress.Transcribing(""))
        val tokens = mutableListOf<WordToken>()
        // The speaker pass listens to the same samples, so it runs concurrently
        // with transcription; its labels are needed before punctuation.
        val segments = coroutineScope {
            // The async child inherits Dispatchers.Default, so the blocking diarizer runs on
            // another pool thread. If a window throws, coroutineScope cancels it. diarize swallows
            // its own failures, so await only rethrows cancellation.
            val turns = async { diarize(source, decoded) }
            for (window in AudioWindows.split(decoded.samples.size, decoded.sampleRate, silences)) {
                // The copy covers the window's half-open sample range; the window does not touch
                // the full decoded buffer.
                val chunk = decoded.samples.copyOfRange(window.startSample, window.endSample)
                val part = transcriber.transcribe(chunk, decoded.sampleRate)
                // Ids continue from the running count and times are shifted into source time. For
                // example, a window starting at sample 48000 at 16000 Hz gets an offset of 3.0 s.
                val words = TokenWords.words(
                    tokens = part.tokens,
                    timestamps = part.timestamps,
                    windowSeconds = chunk.size.toDouble() / decoded.sampleRate,
                    indexOffset = tokens.size,
                    timeOffset = window.startSample.toDouble() / decoded.sampleRate,
                    pieces = transcriber.pieces,
                )
                tokens.addAll(words)
                // Only the last 24 characters of the joined text are shown.
                onProgress(PerceptionProgress.Transcribing(joinForDisplay(tokens, english).takeLast(24)))
            }
            turns.await()
        }
        // An empty transcript stops here, before labeling and punctuation see an empty list.
        if (tokens.isEmpty()) throw PerceptionError.NoSpeech
        val labeledTokens = SpeakerLabeler.label(tokens, segments)
        // A positive source duration is preferred. A duration of zero or below falls back to the
        // decoded length, and that value also sets keyframe sampling in run.
        val rawDuration = if (source.duration > 0) source.duration else decoded.duration
        val vadPauses = SilenceDetector.pauses(silences, labeledTokens, rawDuration)
        // Silence-based pauses win. Pauses are inferred from token timing only when the silence
        // pass yields none.
        val rawPauses = vadPauses.ifEmpty {
            PauseDetector.detect(labeledTokens, duration = rawDuration)
        }
        onProgress(PerceptionProgress.Transcribing(localized("正在补标点")))
        // Punctuation runs after speaker labels and pauses exist, because the merge rewrites both
        // the words and the pauses.
        val (punctuatedTokens, punctuatedPauses) = punctuate(source, labeledTokens, rawPauses, english)
        // English words are re-cased after punctuation.
        val finalTokens =
            if (english) EnglishCasing.apply(punctuatedTokens) else punctuatedTokens
        return Transcript(
            sourceID = source.id,
            locale = takeLanguage,
            duration = rawDuration,
            words = finalTokens,
            pauses = punctuatedPauses,
            keyframes = emptyList(),
        )
    }

    /**
     * Who spoke when, best-effort: a diarizer that is absent or that throws yields
     * no segments (one anonymous speaker) and is traced — speaker separation is an
     * enhancement, never a reason to fail a take.
     */
    private fun diarize(source: Source, decoded: DecodedAudio): List<SpeakerSegment> {
        // With no diarizer this returns before a record exists, so nothing is traced.
        val diarizer = this.diarizer ?: return emptyList()
        val record = mutableMapOf<String, Any>(
            "at" to Instant.now().toString(),
            "event" to "diarization",
            "source" to source.id,
        )
        val started = System.nanoTime()
        return try {
            val segments = diarizer.diarize(decoded.samples, decoded.sampleRate)
            record["segments"] = segments.size
            record["speakers"] = segments.map { it.speaker }.distinct().size
            segments
        } catch (error: CancellationException) {
            throw error // never swallow the take being cancelled
        } catch (error: Throwable) {
            Log.w("DordaRex", "说话人分离失败，按单人稿继续", error)
            record["error"] = error.toString()
            emptyList()
        } finally {
            // This runs in finally, so successes, failures and cancellation are all traced.
            // Nanoseconds become seconds: 2.5e9 ns gives 2.5.
            record["seconds"] = (System.nanoTime() - started) / 1e9
            onTrace?.invoke(record)
        }
    }

    /** Chinese joins without separators, English words with spaces. */
    private fun joinForDisplay(tokens: List<WordToken>, english: Boolean): String =
        tokens.joinToString(if (english) " " else "") { it.text }

    /** Punctuation failure is not fatal: the unpunctuated words and pauses are kept
     * and the failure is logged and traced. */
    private fun punctuate(
        source: Source,
        tokens: List<WordToken>,
        pauses: List<Pause>,
        english: Boolean,
    ): Pair<List<WordToken>, List<Pause>> {
        val record = mutableMapOf<String, Any>(
            "at" to Instant.now().toString(),
            "event" to "punctuation",
            "source" to source.id,
        )
        val started = System.nanoTime()
        return try {
            val merged = if (english) {
                val punctuator = createEnglishPunctuator()
                    ?: throw IllegalStateException(localized("英文模型还没下载，到「模型」里下"))
                PunctuationMerge.merge(
                    words = tokens,
                    pauses = pauses,
                    punctuated = punctuator.punctuate(joinForDisplay(tokens, true)),
                    adoptCase = true,
                )
            } else {
                PunctuationMerge.merge(
                    words = tokens,
                    pauses = pauses,
                    punctuated = punctuator.punctuate(joinForDisplay(tokens, false)),
                )
            }
            // This counts the tokens added by the merge: 120 words that come back as 135 give 15.
            record["inserted"] = merged.words.size - tokens.size
            merged.words to merged.pauses
        } catch (error: Exception) {
            Log.w("DordaRex", "补标点失败，用无标点的稿子继续", error)
            record["error"] = error.toString()
            tokens to pauses
        } finally {
            record["seconds"] = (System.nanoTime() - started) / 1e9
            onTrace?.invoke(record)
        }
    }
}
