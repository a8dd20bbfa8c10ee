/*
 * Turns a free-text revision request, mostly Chinese with a few English keywords, into structured
 * settings using regex rules. `parse` reads the target duration from the untouched text first. It
 * then strips removal commands in up to three rounds, and after that tries the caption-style
 * rules, the title-set patterns and the music-mood pattern, cutting each matched span out of the
 * working string. What is left is trimmed of whitespace and punctuation, and it is emptied if only
 * filler words remain. Duration parsing accepts Arabic numerals or simple Chinese numerals up to
 * the hundreds, and it skips numbers that mark a position in the clip rather than its total
 * length.
 */
package dordarex.brain

/**
 * 修正指令里用规则抽出的几件事：目标时长 / 字幕样式 / 标题卡 / 配乐。
 * 抽出的指令词从文字里剥掉，剩下的自然语言留在 [contentText]。
 */
data class RevisionIntent(
    val targetSeconds: Int? = null, // 目标总时长（秒）；从 "改成3分钟"/"改成50秒"/"控制在2分钟" 这类数字锚点抽出
    val captionStyle: String? = null, // bar | bold | clean | none；代码能从字面明确判断时才填
    val title: TitleChange? = null, // 标题卡修改；null 不动
    val music: MusicChange? = null, // 配乐修改；null 不动
    val contentText: String = "", // 剥掉字幕/标题/配乐指令词后剩下的自然语言；只剩客套词时为空
) {
    /**
     * `targetSeconds` is not counted here, so a request that only sets a duration gives false.
     */
    val isSettingsOnly: Boolean
        get() = contentText.isEmpty() && (captionStyle != null || title != null || music != null)

    sealed class TitleChange {
        /** 删标题卡 */
        data object Remove : TitleChange()

        /** 改标题卡文字 */
        data class Set(val text: String) : TitleChange()
    }

    sealed class MusicChange {
        /** 删配乐 */
        data object Remove : MusicChange()

        /** 换个情绪的配乐；mood 为指令里换成后面的原话 */
        data class Mood(val mood: String) : MusicChange()
    }

    companion object {
        fun parse(text: String): RevisionIntent {
            // Duration is read from the original text and its phrase is never cut out of `s`, so
            // "改成3分钟" still appears in `contentText`.
            val targetSeconds = targetSeconds(text)
            var s = text
            var captionStyle: String? = null
            var title: TitleChange? = null
            var music: MusicChange? = null
            var sawSettingsVerb = false

            // Several rounds are needed because captions are checked before titles. For "不要标题和字幕",
            // round one takes "不要标题" and leaves "和字幕" with the verb flag set. Round two then takes
            // "和字幕" as a joined removal. A round that finds nothing ends the loop.
            for (round in 0 until 3) {
                var changed = false
                if (captionStyle == null) {
                    // `takeRemove` only returns a pair whose flag is true, so once any removal
                    // succeeds, later joined nouns are accepted.
                    takeRemove(captionNoun, s, sawSettingsVerb)?.let { (rest, verb) ->
                        s = rest
                        sawSettingsVerb = verb
                        captionStyle = "none"
                        changed = true
                    }
                }
                if (title == null) {
                    takeRemove(titleNoun, s, sawSettingsVerb)?.let { (rest, verb) ->
                        s = rest
                        sawSettingsVerb = verb
                        title = TitleChange.Remove
                        changed = true
                    }
                }
                if (music == null) {
                    takeRemove(musicNoun, s, sawSettingsVerb)?.let { (rest, verb) ->
                        s = rest
                        sawSettingsVerb = verb
                        music = MusicChange.Remove
                        changed = true
                    }
                }
                if (!changed) break
            }

            // Rules are tried in list order, and the first rule that matches anywhere wins, even
            // if another rule would match earlier in the text.
            if (captionStyle == null) {
                // 按顺序取第一条命中的字幕样式规则，并把命中的片段剥掉
                captionRules.firstNotNullOfOrNull { (pattern, style) ->
                    firstMatch(pattern, s)?.let { style to it }
                }?.let { (style, m) ->
                    captionStyle = style
                    s = s.removeRange(m.range)
                }
            }

            if (title == null) {
                for (pattern in titleSetPatterns) {
                    val m = firstMatch(pattern, s) ?: continue
                    // Group 1 is the title noun, group 2 the verb, and group 3 the new text. For
                    // "标题改成「春日」" this gives Set("春日"). An empty result falls through to the next
                    // pattern.
                    val cleaned = m.groupValues.getOrElse(3) { "" }.trimmed()
                    if (cleaned.isNotEmpty()) {
                        title = TitleChange.Set(cleaned)
                        s = s.removeRange(m.range)
                        break
                    }
                }
            }

            if (music == null) {
                // Group 3 runs to the end of the clause, so "配乐换成轻快的，其他不变" gives the mood "轻快的".
                firstMatch(musicMoodPattern, s)?.let { m ->
                    val mood = m.groupValues.getOrElse(3) { "" }.trimmed()
                    if (mood.isNotEmpty()) {
                        music = MusicChange.Mood(mood)
                        s = s.removeRange(m.range)
                    }
                }
            }

            return RevisionIntent(
                targetSeconds = targetSeconds,
                captionStyle = captionStyle,
                title = title,
                music = music,
                contentText = dropIfOnlyShell(s.trimmed()),
            )
        }

        /** 删除类指令："不要字幕"；前面已出现过删除动词时，也认 "和标题" 这类并列项。 */
        private fun takeRemove(
            noun: String,
            rest: String,
            sawVerb: Boolean,
        ): Pair<String, Boolean>? {
            // The verb must come directly before the noun, with an optional conjunction between
            // them, as in "不要字幕" or "去掉和标题".
            firstMatch(
                "$removeVerb\\s*$conjunction?\\s*$noun$tail",
                rest,
            )?.let { return rest.removeRange(it.range) to true }

            // Without an earlier removal verb, a bare "和字幕" is left alone.
            if (!sawVerb) return null
            // A joined noun followed by a change verb, as in "和标题改成…", is a rename, so it must not
            // be taken as a removal. The atomic group keeps the noun from backtracking to a shorter
            // one ("标题卡" to "标题") to get past that check.
            firstMatch(
                "(?>$conjunction\\s*$noun$tail)$notFollowedByChange",
                rest,
            )?.let { return rest.removeRange(it.range) to true }
            return null
        }

        private const val removeVerb = "(不要|去掉|关掉|取消|不用|别放)"
        private const val conjunction = "(和|跟|与|以及|还有|、)"
        private const val leadVerb =
            "(控制在|控制到|压到|剪到|缩到|改成|做成|做到|剪成|压缩到|大概|大约|差不多|最多|要)"
        /**
         * Arabic digits are listed first in the alternation, and mixed forms such as "3十" are not
         * matched as one token.
         */
        private const val numberToken = "[0-9]+|[一二三四五六七八九十两百]+"
        /**
         * Groups: 1 is the lead verb, 2 the number, 3 "钟" and 4 "半". `targetSeconds` relies on
         * these indexes.
         */
        private const val minutePattern = "$leadVerb?\\s*($numberToken)\\s*分(钟)?(半)?"
        private const val minuteSecondPattern = "$leadVerb?\\s*($numberToken)\\s*分\\s*($numberToken)\\s*秒"
        /**
         * The "s" unit must not be followed by a Latin letter, so "30s" matches but "30sec" does
         * not.
         */
        private const val secondPattern = "$leadVerb?\\s*($numberToken)\\s*(秒|s(?![A-Za-z]))"
        private const val changeVerb = "(换成|改成|改为|变成|换|改|用)"
        private const val captionNoun = "字幕"
        private const val captionLead = "(把)?\\s*$captionNoun\\s*$changeVerb?\\s*"
        private const val captionBare = "(把)?\\s*$changeVerb?\\s*"
        private const val barWords = "(黑底条|黑底)"
        private const val boldWords = "(黄底大字|黄底|黄字|大字)"
        private const val titleNoun = "(标题卡|标题|片头卡)"
        private const val titleSetVerb = "\\s*(改成|改为|换成|叫做|叫|用)\\s*"
        private const val musicNoun = "(配乐|音乐|bgm)"
        private const val musicChangeVerb = "(换成|改成|改为|换)"
        /**
         * Trailing particles are swallowed so that they do not remain in `contentText`.
         */
        private const val tail = "[的点儿些吧了]*"
        /**
         * This matches one character that is not a clause separator; the title and mood patterns
         * use it to stop at a comma or full stop.
         */
        private const val clause = "[^，、。；！？,;!?]"
        /**
         * Order matters: forms starting with "字幕" come first, then bare colour words, then plain
         * "add captions" phrasing, which maps to clean.
         */
        private val captionRules: List<Pair<String, String>> = listOf(
            "$captionLead(黑底条|黑底|(?<![A-Za-z])bar(?![A-Za-z]))$tail" to "bar",
            "$captionLead(黄底大字|黄底|黄字|大字|(?<![A-Za-z])bold(?![A-Za-z]))$tail" to "bold",
            "$captionLead(干净的白字|干净白字|干净|简洁|白字|(?<![A-Za-z])clean(?![A-Za-z]))$tail" to "clean",
            "$captionBare$barWords$tail" to "bar",
            "$captionBare$boldWords$tail" to "bold",
            "(把)?\\s*(加上|加个|加一下|加入|添加|加|要|配上|配|带上|带|打上|打|打开|开启)\\s*(个|上|一下|一条|一层)?\\s*$captionNoun$tail" to "clean",
            "(把)?\\s*$captionNoun\\s*(加上|加回来|加进去|加上去|打开|开起来)$tail" to "clean",
        )

        /**
         * This is used inside `takeRemove` so that "和标题改成…" is left to the title-set patterns.
         */
        private const val notFollowedByChange = "(?!\\s*(换成|改成|改为|变成|换|改|用|叫做|叫))"

        private val titleSetPatterns: List<String> = listOf(
            "$titleNoun$titleSetVerb「([^」]+)」",
            "$titleNoun$titleSetVerb『([^』]+)』",
            "$titleNoun$titleSetVerb“([^”]+)”",
            "$titleNoun$titleSetVerb\"([^\"]+)\"",
            "$titleNoun$titleSetVerb'([^']+)'",
            "$titleNoun$titleSetVerb($clause+?)(?=$|[，、。；！？,;!?])",
        )

        private const val musicMoodPattern =
            "$musicNoun\\s*$musicChangeVerb\\s*($clause+)"

        private val targetSuffixes = listOf("以内", "以下", "之内", "以里", "左右", "就行", "就好", "即可", "封顶")
        private val positionPrefixes = listOf("第", "前", "开头", "头", "后", "最后", "中间")
        private val positionSuffixes = listOf("的", "那", "之", "处", "开始", "起")
        internal fun targetSeconds(text: String): Int? {
            // Minute-plus-second runs first, because `minutePattern` alone would read "改成2分30秒" as
            // 120. This branch gives 2*60+30 = 150.
            for (m in allMatches(minuteSecondPattern, text)) {
                if (!isTarget(m, text)) continue
                val minutes = number(m.groupValues[2]) ?: continue
                val seconds = number(m.groupValues[3]) ?: continue
                return minutes * 60 + seconds
            }
            for (m in allMatches(minutePattern, text)) {
                if (!isTarget(m, text)) continue
                val minutes = number(m.groupValues[2]) ?: continue
                // "半" adds 30 seconds, so "一分半" gives 90.
                val half = if (m.groupValues[4].isEmpty()) 0 else 30
                return minutes * 60 + half
            }
            for (m in allMatches(secondPattern, text)) {
                if (!isTarget(m, text)) continue
                // An unparseable number skips to the next match instead of ending the search.
                return number(m.groupValues[2]) ?: continue
            }
            return null
        }

        /** 数字是否指目标总时长，而不是片中的位置（"第3秒"、"前10秒的"）。 */
        private fun isTarget(m: MatchResult, text: String): Boolean {
            // The check uses the text on each side of the match, trimmed of whitespace.
            val before = text.substring(0, m.range.first).trim()
            val after = text.substring(m.range.last + 1).trim()
            // The checks run in priority order. A total suffix ("10秒以内") wins first, then a
            // position suffix ("前10秒的" is rejected), then a captured lead verb. A position prefix
            // ("第3秒") rejects next. Otherwise the number must be the whole request apart from
            // punctuation, as in "30秒".
            if (targetSuffixes.any { after.startsWith(it) }) return true
            if (positionSuffixes.any { after.startsWith(it) }) return false
            if (m.groupValues[1].isNotEmpty()) return true
            if (positionPrefixes.any { before.endsWith(it) }) return false
            return before.trimmed().isEmpty() && after.trimmed().isEmpty()
        }

        /**
         * Arabic digits are parsed directly. Chinese numerals are split at "百", so "一百二十" gives
         * 1*100 + 20 = 120, and "百" alone gives 100.
         */
        internal fun number(s: String): Int? {
            s.trim().let { trimmed ->
                trimmed.toIntOrNull()?.let { return it }
                if (trimmed.isEmpty()) return null
                val hundred = trimmed.indexOf('百')
                if (hundred < 0) return under100(trimmed)
                // The part before "百" must be empty, which counts as 1, or a single digit
                // character; anything else makes the whole number null.
                val high = trimmed.substring(0, hundred).let { if (it.isEmpty()) 1 else digit(it) ?: return null }
                val low = trimmed.substring(hundred + 1).let { if (it.isEmpty()) 0 else under100(it) ?: return null }
                return high * 100 + low
            }
        }

        private val chineseDigits = mapOf(
            '一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4,
            '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9,
        )

        /**
         * Only a single character maps to a value, which keeps multi-digit Chinese strings without
         * "十" or "百" unparsed.
         */
        private fun digit(s: String): Int? =
            if (s.length == 1) chineseDigits[s[0]] else null

        /**
         * "二十三" gives 2*10+3 = 23, "十五" gives 15 and "二十" gives 20.
         */
        private fun under100(s: String): Int? {
            val ten = s.indexOf('十')
            if (ten < 0) return digit(s)
            val high = s.substring(0, ten).let { if (it.isEmpty()) 1 else digit(it) ?: return null }
            val low = s.substring(ten + 1).let { if (it.isEmpty()) 0 else digit(it) ?: return null }
            return high * 10 + low
        }

        /**
         * These Unicode categories cover ASCII punctuation and full-width Chinese punctuation
         * alike.
         */
        private val punctuationCategories = setOf(
            CharCategory.CONNECTOR_PUNCTUATION,
            CharCategory.DASH_PUNCTUATION,
            CharCategory.START_PUNCTUATION,
            CharCategory.END_PUNCTUATION,
            CharCategory.INITIAL_QUOTE_PUNCTUATION,
            CharCategory.FINAL_QUOTE_PUNCTUATION,
            CharCategory.OTHER_PUNCTUATION,
        )

        /** 两端去掉空白和标点。 */
        private fun String.trimmed(): String {
            // A single loop first advances `start` past trimmable characters and then switches to
            // moving `end` back. An all-punctuation string ends with `start` past `end` and
            // returns "".
            var start = 0
            var end = length - 1
            var trimmedStart = false
            while (start <= end) {
                val ch = this[if (!trimmedStart) start else end]
                val trim = ch.isWhitespace() || ch.category in punctuationCategories
                if (!trimmedStart) {
                    if (trim) start++ else trimmedStart = true
                } else {
                    if (trim) end-- else break
                }
            }
            return substring(start, end + 1)
        }

        /** 文字只剩客套词/连接词（"帮我" / "麻烦" / "给我" 等）时清空，否则原样返回。 */
        private fun dropIfOnlyShell(text: String): String {
            // Multi-character words come first so that "以及" is stripped whole. Each hit is removed
            // as a prefix and the remainder is re-trimmed, so "帮我、吧" empties completely.
            val shells = listOf(
                "帮我", "麻烦", "给我",
                "以及", "还有", "一下", "把", "请", "和", "跟", "与", "、", "吧", "了", "的", "再",
            )
            var rest = text
            while (rest.isNotEmpty()) {
                // If any non-filler text remains, the untouched input is returned rather than the
                // partly stripped remainder.
                val hit = shells.firstOrNull { rest.startsWith(it) } ?: return text
                rest = rest.removePrefix(hit).trimmed()
            }
            return ""
        }

        /**
         * A new Regex is compiled on each call. IGNORE_CASE lets "BGM" or "Bold" match the
         * lowercase keywords.
         */
        private fun firstMatch(pattern: String, text: String): MatchResult? =
            Regex(pattern, RegexOption.IGNORE_CASE).find(text)

        private fun allMatches(pattern: String, text: String): List<MatchResult> =
            Regex(pattern, RegexOption.IGNORE_CASE).findAll(text).toList()
    }
}
