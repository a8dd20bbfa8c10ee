/*
 * Turns sentence-level selections into word-index clips: each selection's sentence range is mapped
 * to word indexes through TranscriptFormatter.sentences, its exclude phrases are located and cut
 * out, and its caption fixes are located and attached to the pieces that remain. resolve is
 * strict: it records at most one issue per selection and at the end throws a single
 * PlanValidationError listing all of them, so one bad selection discards every clip.
 * resolveLenient repairs each selection first and then runs it through resolve alone via
 * tryResolve, so it drops only the selections that still fail. All text matching ignores
 * whitespace and punctuation and maps matched characters back to token indexes.
 */
package dordarex.protocol

import kotlin.math.max
import kotlin.math.min

/**
 * 句级规划 → [Clip] 的入口。原话定位、排除差集、字幕勘误定位都在这里完成。
 *
 * 两种调用面：
 * - [resolve] 严格模式：有任何问题就抛 [PlanValidationError]；
 * - [resolveLenient] 宽松模式：逐段容错，坏段丢弃并返回 warnings，不抛异常。
 */
object SentenceClipResolver {

    /** 达到这个字数的 exclude 直接视为可信 */
    private const val minExcludeChars = 6

    /** 口语常见的填充词 */
    val fillers: Set<String> = setOf(
        "呃", "嗯", "啊", "哦", "额", "那个", "这个",
        "就", "就是", "就是说", "然后", "然后呢",
        "对吧", "对不对", "那么", "其实", "反正",
    )

    /**
     * 宽松解析：解析不出来的段丢弃并记一条 warning，不抛异常。
     */
    fun resolveLenient(
        sentenceClips: List<SentenceClip>,
        transcripts: Map<String, Transcript>,
    ): Pair<List<Clip>, List<String>> {
        val result = mutableListOf<Clip>()
        val warnings = mutableListOf<String>()
        // position is 1-based and used only in messages; i is the 0-based index stored on the
        // clips.
        for ((i, original) in sentenceClips.withIndex()) {
            val position = i + 1
            // 源 ID 对不上时用 matchSource 兜底，唯一命中才采用。
            val sentenceClip =
                if (transcripts[original.sourceID] != null) {
                    original
                } else {
                    matchSource(original.sourceID, transcripts)
                        ?.let { original.copy(sourceID = it) } ?: original
                }
            // If matchSource finds no unique hit, the original ID is kept, so this lookup misses
            // and the segment is skipped with a warning.
            val transcript = transcripts[sentenceClip.sourceID]
            if (transcript == null) {
                warnings.add(localized("第 %d 段：源 %s 不存在，已跳过", position, sentenceClip.sourceID))
                continue
            }
            val sentences = TranscriptFormatter.sentences(transcript)
            // A source with no sentences is skipped without a warning.
            if (sentences.isEmpty()) continue
            val maxIndex = sentences.size - 1

            // 一、范围钳制：越界收回边界，只 warning 不丢段。
            val start = max(0, min(sentenceClip.startSentence, maxIndex))
            val end = max(0, min(sentenceClip.endSentence, maxIndex))
            // Only clamping warns; a reversed range such as 5–2 is silently swapped to 2–5 below.
            if (start != sentenceClip.startSentence || end != sentenceClip.endSentence) {
                warnings.add(localized("第 %d 段：句序号越界，已收到 %d–%d", position, start, end))
            }
            var current = sentenceClip.copy(
                startSentence = min(start, end),
                endSentence = max(start, end),
            )

            // 二、排除原话必须能在所选句里定位到，定位不到则保留原文。
            val words = transcript.words.subList(
                sentences[current.startSentence].startWordIndex,
                sentences[current.endSentence].endWordIndex + 1,
            )
            // words covers the whole selected sentence range and serves both the plausibility
            // count and the caption-fix lookup.
            val keptExclude = mutableListOf<String>()
            for (needle in current.exclude) {
                // Each needle is probed alone through resolve, so it must be locatable by the same
                // rules the final resolve applies, including the fuzzy head/tail match.
                val probe = SentenceClip(
                    current.sourceID, current.startSentence, current.endSentence, listOf(needle), "",
                )
                if (tryResolve(listOf(probe), transcripts) == null) {
                    warnings.add(
                        localized("第 %d 段：找不到要删的原话「%s」，已保留原文", position, needle.take(20)),
                    )
                    continue
                }
                // Existence is checked before plausibility, so a phrase that is both missing and
                // implausible gets only the not-found warning.
                if (!isPlausibleExclude(needle, words)) {
                    // 原话存在，但不像口误，疑似转写错字，保留原文。
                    warnings.add(
                        localized(
                            "第 %d 段：exclude「%s」不像口误（疑似转写错字），已保留",
                            position, needle.take(20),
                        ),
                    )
                    continue
                }
                keptExclude.add(needle)
            }
            current = current.copy(exclude = keptExclude)

            // 三、字幕勘误：空的或前后相同的静默丢弃；wrong 不在原话里的丢弃并警告。
            val validatedFixes = mutableListOf<CaptionFix>()
            for (fix in current.captionFixes) {
                // The trimmed values are used only for checks; the untrimmed fix is kept, and
                // resolve trims it again.
                val wrong = fix.wrong.trim()
                val right = fix.right.trim()
                if (wrong.isEmpty() || right.isEmpty() || wrong == right) continue
                // locateAll needs an exact normalized match, unlike the fuzzy locate used for
                // excludes.
                if (locateAll(wrong, words).isEmpty()) {
                    warnings.add(localized("第 %d 段：字幕修正「%s」在原话里找不到，已忽略", position, wrong.take(20)))
                    continue
                }
                validatedFixes.add(fix)
            }
            current = current.copy(captionFixes = validatedFixes)

            // 四、交给严格 resolve 切分排除差集；仍然失败则丢弃该段。
            val pieces = tryResolve(listOf(current), transcripts) ?: continue
            // resolve was given a one-element list, so each piece carries index 0 until it is
            // overwritten with i.
            for (piece in pieces) {
                // sentenceClipIndex is the position in the input list, so it keeps gaps where earlier
                // segments were dropped.
                result.add(piece.copy(sentenceClipIndex = i))
            }
        }
        return result to warnings
    }

    /**
     * Converts resolve's exception into null. Only PlanValidationError is caught, so any other
     * exception still propagates.
     */
    private fun tryResolve(
        sentenceClips: List<SentenceClip>,
        transcripts: Map<String, Transcript>,
    ): List<Clip>? = try {
        resolve(sentenceClips, transcripts)
    } catch (e: PlanValidationError) {
        null
    }

    /**
     * 判断一条 exclude 像不像口误：去掉空白和标点后达到 [minExcludeChars] 字直接放行；
     * 更短的须是填充词串、卡顿、复读，或在整段原话里出现至少两次。
     */
    internal fun isPlausibleExclude(needle: String, words: List<WordToken>): Boolean {
        // Normalizes the same way as locate, then decides by length: an empty result is rejected
        // and six or more characters pass outright.
        val chars = needle.filter { !it.isWhitespace() && !it.isPunctuation() }.toList()
        if (chars.isEmpty()) return false
        if (chars.size >= minExcludeChars) return true
        // Examples: 那个那个 is a filler chain, 我我 is doubled, and 就是我 is a stumble because dropping 我
        // leaves 就是. The repeat count runs over the normalized characters of words as passed in.
        return isFillerChain(chars) || isStumble(chars) || isDoubled(chars) ||
            occurrences(chars, words.flatMap { it.text.filter { c -> !c.isWhitespace() && !c.isPunctuation() }.toList() }) >= 2
    }

    /**
     * needle 能否完全由 [fillers] 里的词拼接而成。
     */
    internal fun isFillerChain(needle: List<Char>): Boolean {
        if (needle.isEmpty()) return false
        // The longest filler has three characters, so at most three split points back are tried at
        // each position.
        val maxFiller = fillers.maxOf { it.length }
        // reachable[i] means the first i characters split exactly into fillers; reachable[0]
        // stands for the empty prefix.
        val reachable = BooleanArray(needle.size + 1)
        reachable[0] = true
        for (i in 1..needle.size) {
            for (k in 1..min(maxFiller, i)) {
                // Trace for 嗯就是: reachable[1] via 嗯, reachable[2] via 就, and reachable[3] via 就是
                // starting from reachable[1].
                if (reachable[i - k] && needle.subList(i - k, i).joinToString("") in fillers) {
                    reachable[i] = true
                    break
                }
            }
        }
        return reachable[needle.size]
    }

    /**
     * True when the needle is an even-length exact repeat of its first half, e.g. 好的好的; a single
     * character never counts.
     */
    internal fun isDoubled(needle: List<Char>): Boolean =
        needle.size >= 2 && needle.size % 2 == 0 && needle.subList(0, needle.size / 2) == needle.subList(needle.size / 2, needle.size)

    /** 去掉开头或结尾 1–2 个字后剩下的是填充词串 */
    internal fun isStumble(needle: List<Char>): Boolean {
        if (needle.size < 2) return false
        // k is 1 or 2 but never the whole needle, so a two-character needle only tries dropping
        // one character. Trimming either the front or the back is enough.
        for (k in 1..min(2, needle.size - 1)) {
            if (!isFillerChain(needle.subList(k, needle.size)) && !isFillerChain(needle.subList(0, needle.size - k))) {
                continue
            }
            return true
        }
        return false
    }

    /** pattern 在 text 里不重叠出现的次数 */
    internal fun occurrences(pattern: List<Char>, text: List<Char>): Int {
        // Matches are counted left to right without overlap: 啊啊 in 啊啊啊 counts once.
        if (pattern.isEmpty() || pattern.size > text.size) return 0
        var count = 0
        var i = 0
        while (i + pattern.size <= text.size) {
            if (text.subList(i, i + pattern.size) == pattern) {
                count++
                i += pattern.size
            } else i++
        }
        return count
    }

    /**
     * 源 ID 兜底匹配：只有一个源时直接用它；否则做大小写不敏感的前缀、后缀、包含匹配，
     * 唯一命中才返回，零或多命中返回 null。
     */
    internal fun matchSource(given: String, transcripts: Map<String, Transcript>): String? {
        // With exactly one transcript its key is returned whatever was given, even an empty ID.
        if (transcripts.size == 1) return transcripts.keys.first()
        val lowerGiven = given.lowercase()
        if (lowerGiven.isEmpty()) return null
        // Example: given clip and keys Clip_01 and Intro, only Clip_01 hits and is returned; with
        // Clip_01 and Clip_02 both hit, so the result is null.
        val hits = transcripts.keys.filter { id ->
            val lowerID = id.lowercase()
            lowerID.startsWith(lowerGiven) || lowerID.endsWith(lowerGiven) ||
                lowerGiven.startsWith(lowerID) || lowerID.contains(lowerGiven) || lowerGiven.contains(lowerID)
        }
        return if (hits.size == 1) hits.first() else null
    }

    /**
     * Each selection either yields clips or adds one issue; the clips already built are thrown
     * away if any issue exists.
     */
    @Throws(PlanValidationError::class)
    fun resolve(
        sentenceClips: List<SentenceClip>,
        transcripts: Map<String, Transcript>,
    ): List<Clip> {
        val issues = mutableListOf<String>()
        val clips = mutableListOf<Clip>()

        for ((i, sc) in sentenceClips.withIndex()) {
            val position = i + 1
            val transcript = transcripts[sc.sourceID]
            if (transcript == null) {
                issues.add(localized("选段 %d：源 %s 不存在", position, sc.sourceID))
                continue
            }
            val sentences = TranscriptFormatter.sentences(transcript)
            // An empty source gives maxIndex -1, so any start index fails the range check below.
            val maxIndex = sentences.size - 1

            if (sc.startSentence !in 0..maxIndex) {
                issues.add(localized("选段 %d：句序号 %d 超出范围，源 %s 只有 0 到 %d 句", position, sc.startSentence, sc.sourceID, maxIndex))
                continue
            }
            if (sc.endSentence !in 0..maxIndex) {
                issues.add(localized("选段 %d：句序号 %d 超出范围，源 %s 只有 0 到 %d 句", position, sc.endSentence, sc.sourceID, maxIndex))
                continue
            }
            if (sc.startSentence > sc.endSentence) {
                issues.add(localized("选段 %d：起始句 %d 大于结束句 %d", position, sc.startSentence, sc.endSentence))
                continue
            }

            // 句界换算成词索引：
            val startTokenIndex = sentences[sc.startSentence].startWordIndex
            val endTokenIndex = sentences[sc.endSentence].endWordIndex

            // 在选区的词序列里定位排除原话：
            val selectionWords = transcript.words.subList(startTokenIndex, endTokenIndex + 1)
            // Exclude ranges hold the tokens' own index values, which subtract compares against
            // startTokenIndex..endTokenIndex, so the two numberings are taken to agree.
            val excludedRanges = mutableListOf<IntRange>()
            var locateFailed = false
            // Excludes may overlap or repeat because subtract merges them. The first needle that
            // cannot be found ends this selection.
            for (needle in sc.exclude) {
                val range = locate(needle, selectionWords)
                if (range == null) {
                    issues.add(localized("选段 %d：在源 %s 第 %d 到 %d 句里找不到原话「%s」", position, sc.sourceID, sc.startSentence, sc.endSentence, needle))
                    locateFailed = true
                    break
                }
                excludedRanges.add(range)
            }
            if (locateFailed) continue

            // 字幕勘误在同一轮定位，找不到即报错。
            val fixes = mutableListOf<WordFix>()
            for (fix in sc.captionFixes) {
                // An empty wrong text locates nothing and becomes an issue here, whereas
                // resolveLenient drops such fixes beforehand.
                val wrong = fix.wrong.trim()
                val ranges = locateAll(wrong, selectionWords)
                if (ranges.isEmpty()) {
                    issues.add(localized("选段 %d：在源 %s 第 %d 到 %d 句里找不到要改字幕的原话「%s」", position, sc.sourceID, sc.startSentence, sc.endSentence, wrong))
                    locateFailed = true
                    break
                }
                val right = fix.right.trim()
                // Every non-overlapping occurrence of wrong in the selection gets its own WordFix.
                for (range in ranges) {
                    fixes.add(WordFix(range.first, range.last, wrong, right))
                }
            }
            if (locateFailed) continue

            // 从选区里挖掉被排除的词范围，剩下的连续区间才是要用的：
            val keep = subtract(excludedRanges, startTokenIndex..endTokenIndex)
            for (range in keep) {
                // 只剩标点的区间不出段：
                if (isPunctuationOnly(transcript.words.subList(range.first, range.last + 1))) continue
                clips.add(
                    Clip(
                        sourceID = sc.sourceID,
                        startWordIndex = range.first,
                        endWordIndex = range.last,
                        purpose = sc.purpose,
                        captionFixes = fixes.filter {
                            // A fix is attached to every piece it overlaps, so a fix straddling a
                            // cut appears on both sides.
                            it.startWordIndex <= range.last && it.endWordIndex >= range.first
                        },
                        sentenceClipIndex = i,
                    ),
                )
            }
        }

        // All issues are reported together, in selection order.
        if (issues.isNotEmpty()) throw PlanValidationError(issues)
        return clips
    }

    /**
     * 在词序列里定位一段原话，比较时忽略空白和标点。
     * 先找完整匹配；找不到且原话不少于 8 字时，用首 4 字和其后出现的尾 4 字缝合，
     * 缝合跨度不超过原话字数的 1.5 倍才算数。
     * 返回词索引区间，定位不到返回 null。
     */
    internal fun locate(needle: String, words: List<WordToken>): IntRange? {
        // chars holds the normalized characters and originalIndexes the token index of each,
        // position for position, so a character match maps back to a token range.
        val chars = mutableListOf<Char>()
        val originalIndexes = mutableListOf<Int>()
        for (token in words) {
            for (char in token.text) {
                if (char.isWhitespace() || char.isPunctuation()) continue
                chars.add(char)
                originalIndexes.add(token.index)
            }
        }
        val target = needle.filter { !it.isWhitespace() && !it.isPunctuation() }.toList()
        // A needle with nothing left after normalization, or one longer than the selection, cannot
        // match.
        if (target.isEmpty() || target.size > chars.size) return null

        val start = find(target, chars)
        if (start != null) {
            return originalIndexes[start]..originalIndexes[start + target.size - 1]
        }

        // This fallback handles phrases of eight or more characters whose middle differs: the
        // first four and last four characters anchor the span.
        if (target.size >= 8) {
            val head = target.take(4)
            val tail = target.takeLast(4)
            // Each place the head occurs is tried, so a restarted sentence's earlier head is no bar.
            for (headStart in chars.indices) {
                // Near the end of the text the sublist is shorter than head, so it never equals
                // it.
                if (chars.subList(headStart, minOf(headStart + head.size, chars.size)) != head) continue
                val afterHead = headStart + head.size
                if (afterHead < chars.size) {
                    // Only the first tail after this head is tried, which gives the shortest span
                    // for this head.
                    val tailOffset = find(tail, chars.subList(afterHead, chars.size))
                    if (tailOffset != null) {
                        val end = afterHead + tailOffset + tail.size - 1
                        val span = end - headStart + 1
                        // The span limit is floor(1.5 × length), so a 10-character needle allows
                        // 15 characters. A longer span moves on to the next head occurrence.
                        if (span <= (target.size * 1.5).toInt()) {
                            return originalIndexes[headStart]..originalIndexes[end]
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Exact-only counterpart of locate: it returns every non-overlapping occurrence as a token
     * range, or an empty list.
     */
    internal fun locateAll(needle: String, words: List<WordToken>): List<IntRange> {
        val chars = mutableListOf<Char>()
        val originalIndexes = mutableListOf<Int>()
        for (token in words) {
            for (char in token.text) {
                if (char.isWhitespace() || char.isPunctuation()) continue
                chars.add(char)
                originalIndexes.add(token.index)
            }
        }
        val target = needle.filter { !it.isWhitespace() && !it.isPunctuation() }.toList()
        if (target.isEmpty() || target.size > chars.size) return emptyList()
        val ranges = mutableListOf<IntRange>()
        var i = 0
        while (i + target.size <= chars.size) {
            if (chars.subList(i, i + target.size) == target) {
                ranges.add(originalIndexes[i]..originalIndexes[i + target.size - 1])
                i += target.size
            } else {
                i++
            }
        }
        return ranges
    }

    /**
     * Returns the first start position where pattern appears in text, comparing a sublist at every
     * offset; null when pattern is empty or longer than text.
     */
    internal fun find(pattern: List<Char>, text: List<Char>): Int? {
        if (pattern.isEmpty() || pattern.size > text.size) return null
        for (start in 0..(text.size - pattern.size)) {
            if (text.subList(start, start + pattern.size) == pattern) return start
        }
        return null
    }

    /**
     * An empty list counts as punctuation-only, and so does a token with empty text.
     */
    internal fun isPunctuationOnly(words: List<WordToken>): Boolean =
        words.all { word -> word.text.all { it.isPunctuationOrWhitespace() } }

    /** 从 [whole] 里减去全部排除区间，返回剩下的连续区间列表 */
    internal fun subtract(excluded: List<IntRange>, whole: IntRange): List<IntRange> {
        // Excludes are sorted by start, and cursor is the first index not yet covered. The cursor
        // only moves forward, so overlapping ranges merge.
        val keep = mutableListOf<IntRange>()
        var cursor = whole.first
        for (range in excluded.sortedBy { it.first }) {
            if (range.first > cursor) keep.add(cursor..(range.first - 1))
            cursor = max(cursor, range.last + 1)
        }
        // Whatever follows the last exclude is kept; if the excludes cover the whole range, the
        // result is empty.
        if (cursor <= whole.last) keep.add(cursor..whole.last)
        return keep
    }
}
