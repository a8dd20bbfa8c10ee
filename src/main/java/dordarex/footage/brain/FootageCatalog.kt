/*
 * Renders each indexed source as plain text for the model. promptText gives a header line, the
 * transcript sentences when speech was detected, then one line per shot; facts gives a one-line
 * summary per source. Sources absent from indexes are dropped, and both show the alias when one
 * exists, else the real id.
 */
package dordarex.footage.brain

import dordarex.brain.SourceAliases
import dordarex.footage.model.FootageIndex
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.roundHalfAwayFromZero
import kotlin.math.floor

/**
 * 把各源的转写与镜头渲染成紧凑目录喂给大脑；源以 [aliases] 里的别名展示，没有别名时用真 id。
 */
object FootageCatalog {
    fun promptText(indexes: Map<String, FootageIndex>, sources: List<SourceInfo>, aliases: SourceAliases): String =
        sources.mapNotNull { info ->
            val index = indexes[info.id] ?: return@mapNotNull null
            val displayId = aliases.realToAlias[info.id] ?: info.id
            val transcript = index.transcript
            val header = buildString {
                append("=== 源 $displayId「${info.name}」（${clock(index.duration)}，")
                // A transcript and the hasSpeech flag are both required; otherwise the header says
                // there is no voice and no sentence lines follow.
                if (transcript != null && index.hasSpeech) {
                    append("有旁白，${TranscriptFormatter.sentences(transcript).size} 句，")
                } else {
                    append("没有人声，")
                }
                append("${index.shots.size} 个镜头）===")
            }
            val bodyLines = mutableListOf<String>()
            if (transcript != null && index.hasSpeech) {
                // 去掉转写自带的首行标题，只保留句子行
                bodyLines += TranscriptFormatter.promptText(listOf(transcript.copy(displayId)))
                    .split("\n").drop(1)
            }
            for (shot in index.shots) {
                // Shot 3 from 65.4 s to 72.9 s lasting 7.5 s becomes ⟦3⟧ [1:05–1:12] 8s, since the
                // duration is rounded half away from zero.
                var line = "⟦${shot.index}⟧ [${clock(shot.start)}–${clock(shot.end)}] ${shot.duration.roundHalfAwayFromZero().toInt()}s"
                if (shot.labels.isNotEmpty()) line += " " + shot.labels.joinToString(", ")
                bodyLines += line
            }
            (listOf(header) + bodyLines).joinToString("\n")
        }.joinToString("\n\n")

    fun facts(
        indexes: Map<String, FootageIndex>,
        sources: List<SourceInfo>,
        aliases: SourceAliases,
    ): List<String> =
        sources.mapNotNull { info ->
            val index = indexes[info.id] ?: return@mapNotNull null
            val displayId = aliases.realToAlias[info.id] ?: info.id
            // toInt truncates, so 125.9 s reads as 2 分 5 秒.
            val total = index.duration.toInt()
            "源 $displayId「${info.name}」：时长 ${total / 60} 分 ${total % 60} 秒，" +
                "${if (index.hasSpeech) "有旁白" else "没有人声"}，${index.shots.size} 个镜头"
        }

    fun clock(seconds: Double): String {
        // Floors to whole seconds and never rolls minutes into hours: 3700.8 gives 61:40.
        val total = floor(seconds).toInt()
        return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
    }

    /** 真 id + 展示名。 */
    data class SourceInfo(val id: String, val name: String)
}
