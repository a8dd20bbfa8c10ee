/*
 * Builds a footage edit plan from a brief and a source catalog by requiring the model to call the
 * propose_plan tool, and reviews plans through the review_result tool. proposePlan and revisePlan
 * both build a message list and pass it to run. run sends the request through ToolCallRetry, maps
 * alias source IDs back to real ones, resolves the ranges with FootageResolver and replaces a
 * caption style that is not available. Each result then goes through reworkIfOffTarget, which
 * compares the resolved total with the brief's target and may make one more run using a rework
 * prompt from revisionMessages. Source IDs reach the model as aliases from SourceAliases, so
 * outgoing briefs and plans are mapped through realToAlias first.
 */
package dordarex.footage.brain

import dordarex.brain.ChatMessagePayload
import dordarex.brain.ChatRequest
import dordarex.brain.LLMTransport
import dordarex.brain.ReplyLanguage
import dordarex.brain.ReviewResult
import dordarex.brain.SourceAliases
import dordarex.brain.ToolCallRetry
import dordarex.brain.ToolChoice
import dordarex.footage.model.FootageBrief
import dordarex.footage.model.FootageIndex
import dordarex.footage.model.FootagePlan
import dordarex.footage.model.SegmentKind
import dordarex.footage.resolve.FootageResolver
import dordarex.footage.resolve.PlacedRange
import dordarex.protocol.PlanDuration
import dordarex.protocol.PlanValidationError
import dordarex.protocol.dordarexJson
import dordarex.protocol.roundHalfAwayFromZero
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 成片编导：拿 [FootageBrief] + 素材目录，调一次结构化工具 `propose_plan` 产出 [FootagePlan]，
 * 再用 [FootageResolver] 解析区间；一段都没落到素材上就抛 `PlanValidationError`。
 *
 * 工具调用与重试走 [ToolCallRetry]，工具定义见 [FootageTools]。
 *
 * 解析出的成片总时长偏离 [FootageBrief].targetDurationSeconds 时（[PlanDuration]），接**一轮**重写——
 * 模型收到当前稿 + 逐段编号 + 实测总时长 + 偏离方向，重产出整份新计划。
 * 重写后仍偏离就附提示（[PlanDuration.stillOffNote]）。
 */
class FootageEditor(
    private val transport: LLMTransport,
    private val prompts: FootagePrompts,
    private val model: String
) {

    /** 起稿：对 [brief] 编一份成片计划；时长不达标则接一轮重写。 */
    suspend fun proposePlan(
        brief: FootageBrief,
        catalog: String,
        indexes: Map<String, FootageIndex>,
        aliases: SourceAliases,
        captionStyles: Set<String>,
        /** 启动重写前触发 */
        onRework: (() -> Unit)?,
        locale: String? = null
    ): FootageEditorResult {
        // The user message holds the aliased brief as JSON, then the caption style names in sorted
        // order so that set iteration order cannot change the prompt, then the catalog text last.
        val userText = buildString {
            appendLine("创作方案（Brief）：")
            appendLine(json(aliased(brief, aliases)))
            appendLine()
            appendLine("可用字幕样式：${captionStyles.sorted().joinToString(", ")}")
            appendLine()
            appendLine("素材目录：")
            append(catalog)
        }
        val messages = listOf(
            ChatMessagePayload.system(prompts.editor),
            ChatMessagePayload.user(ReplyLanguage.append(userText, locale))
        )
        // A first draft has no earlier conversation, so reworkIfOffTarget gets an empty history
        // and any rework prompt contains only the system message and the rework request.
        val first = run(messages, indexes, aliases, captionStyles)
        return reworkIfOffTarget(
            first, brief, catalog, indexes, aliases, captionStyles,
            history = emptyList(), onRework = onRework, locale = locale
        )
    }

    /**
     * 改稿：在 [currentPlan] 基础上按简短 [instruction] 产出新计划，接着 [history] 的对话。
     * 另把当前计划（分段编号化）、brief 重附一遍，让模型知道这轮在哪段上要改。
     * 同样接一轮时长纠偏。
     */
    suspend fun revisePlan(
        instruction: String,
        currentPlan: FootagePlan,
        brief: FootageBrief,
        catalog: String,
        indexes: Map<String, FootageIndex>,
        aliases: SourceAliases,
        captionStyles: Set<String>,
        history: List<ChatMessagePayload>,
        onRework: (() -> Unit)?,
        locale: String? = null
    ): FootageEditorResult {
        // Earlier turns from history go between the system prompt and the new request, so the
        // model reads the conversation before this revision instruction.
        val messages = revisionMessages(
            instruction, currentPlan, brief, catalog, aliases, captionStyles, history, locale
        )
        val first = run(messages, indexes, aliases, captionStyles)
        // The same history is passed on, so a rework after a revision keeps the earlier turns but
        // not this turn's instruction; only the first draft's plan and the rework text are sent.
        return reworkIfOffTarget(
            first, brief, catalog, indexes, aliases, captionStyles, history, onRework, locale
        )
    }

    /** 审片：把方案、原片事实和成片计划交给模型，经 `review_result` 工具取回评审结果 */
    suspend fun review(
        planSummary: String,
        brief: FootageBrief,
        aliases: SourceAliases,
        facts: List<String>,
        instruction: String?,
        locale: String? = null
    ): ReviewResult {
        // Facts become a dash-prefixed list; planSummary is inserted as given and is not passed
        // through the alias mapping here.
        val base = listOf(
            "编导方案：",
            json(aliased(brief, aliases)),
            "",
            "原片事实：",
            facts.joinToString("\n") { "- $it" },
            "",
            "你的成片计划：",
            planSummary
        ).joinToString("\n")
        // With a null or empty instruction, the review prompt has no section for the user's change
        // request.
        val userText = if (instruction.isNullOrEmpty()) base else "$base\n\n用户本轮的修改要求：\n$instruction"
        // review_result is the only tool offered and it is required, so the reply is expected to
        // be that single tool call.
        val request = ChatRequest(
            model = model,
            messages = listOf(
                ChatMessagePayload.system(prompts.review),
                ChatMessagePayload.user(ReplyLanguage.append(userText, locale))
            ),
            tools = listOf(FootageTools.tool("review_result")),
            toolChoice = ToolChoice.Required(name = "review_result")
        )
        // 重试谓词 = 同一份解码
        val call = ToolCallRetry.send(
            request, setOf("review_result"), transport
        ) { dordarexJson.decodeFromString(ReviewResult.serializer(), it.argumentsJSON) }

        // This decode repeats the retry predicate's work on the call that was already accepted, so
        // it is expected to succeed.
        return dordarexJson.decodeFromString(ReviewResult.serializer(), call.argumentsJSON)
    }

    /** 构造改稿消息 */
    private fun revisionMessages(
        instruction: String,
        currentPlan: FootagePlan,
        brief: FootageBrief,
        catalog: String,
        aliases: SourceAliases,
        captionStyles: Set<String>,
        history: List<ChatMessagePayload>,
        locale: String?
    ): List<ChatMessagePayload> {
        // 素材换成别名
        val plan = currentPlan.copy(
            segments = currentPlan.segments.map { segment ->
                segment.copy(sourceID = aliases.realToAlias[segment.sourceID] ?: segment.sourceID)
            }
        )
        // The segment table and the plan JSON are both built from the aliased copy; a real ID that
        // has no alias is passed through unchanged.
        val userText = buildString {
            appendLine("创作方案（Brief）：")
            appendLine(json(aliased(brief, aliases)))
            appendLine()
            appendLine("当前各段编号（用户说\"第 n 段\"指的就是这里的 n）：")
            appendLine(segmentTable(plan))
            appendLine()
            appendLine("当前计划（用户已经看过成片，现在要在这个基础上改）：")
            appendLine(json(plan))
            appendLine()
            appendLine("用户的修改要求：")
            appendLine(instruction)
            appendLine()
            appendLine("可用字幕样式：${captionStyles.sorted().joinToString(", ")}")
            appendLine()
            appendLine("素材目录：")
            append(catalog)
        }
        // History is inserted exactly as given, between the system prompt and the new user
        // message.
        return listOf(ChatMessagePayload.system(prompts.editor))
            .plus(history)
            .plus(ChatMessagePayload.user(ReplyLanguage.append(userText, locale)))
    }

    /**
     * Makes one propose_plan request and turns it into a result; errors from the transport,
     * ToolCallRetry or the empty-range check go to the caller, and reworkIfOffTarget depends on
     * this to fall back to the first draft.
     */
    private suspend fun run(
        messages: List<ChatMessagePayload>,
        indexes: Map<String, FootageIndex>,
        aliases: SourceAliases,
        captionStyles: Set<String>
    ): FootageEditorResult {
        val request = ChatRequest(
            model = model,
            messages = messages,
            tools = listOf(FootageTools.tool("propose_plan")),
            toolChoice = ToolChoice.Required(name = "propose_plan")
        )
        // 重试谓词 = 同一份解码：解不出计划同样重试
        val call = ToolCallRetry.send(
            request, setOf("propose_plan"), transport
        ) { PlanArguments.parse(it.argumentsJSON) }

        // Parsing again cannot fail for a reason the predicate did not already test, because both
        // use the same parse.
        val args = PlanArguments.parse(call.argumentsJSON)
        // 别名译回真实素材 ID
        val plan = args.plan.copy(
            segments = args.plan.segments.map { segment -> segment.copy(sourceID = aliases.real(segment.sourceID)) }
        )
        // Resolver warnings stay in the result even when some ranges resolve. Only an empty range
        // list is fatal, and in that case the warnings are appended to the error list.
        val (ranges, warnings) = FootageResolver.resolve(plan, indexes)
        if (ranges.isEmpty()) throw PlanValidationError(listOf("计划里一段都没有落到素材上") + warnings)

        // 不在可用样式里的字幕样式：有旁白用 clean，否则 none
        val captioned = if (plan.captionStyleID in captionStyles) plan
        else plan.copy(captionStyleID = if (ranges.any { it.kind == PlacedRange.Kind.SPEECH }) "clean" else "none")

        // attempts is 1 here and reworkIfOffTarget raises it to 2. The returned plan holds real
        // source IDs, not aliases.
        return FootageEditorResult(plan = captioned, note = args.note, warnings = warnings, attempts = 1)
    }

    /**
     * 时长纠偏一轮：总时长偏离目标就重写一轮。
     *
     * - 总时长只以本地解析结果为准。
     * - 重写后重新解析，离目标不比首稿远才采纳重写稿，否则保留首稿。
     * - 重写调用失败时保留首稿，附 [PlanDuration.reworkFailedNote]。
     * - 否则附 [PlanDuration.reworkedNote]；留下的稿仍偏离再附 [PlanDuration.stillOffNote]。
     *
     * 进入重写后结果的 [FootageEditorResult.attempts] 记 2。
     *
     * @param onRework 启动重写前触发的回调
     */
    private suspend fun reworkIfOffTarget(
        first: FootageEditorResult,
        brief: FootageBrief,
        catalog: String,
        indexes: Map<String, FootageIndex>,
        aliases: SourceAliases,
        captionStyles: Set<String>,
        history: List<ChatMessagePayload>,
        onRework: (() -> Unit)?,
        locale: String?
    ): FootageEditorResult {
        val target = brief.targetDurationSeconds
        // The plan is resolved again here because FootageEditorResult keeps only the plan, not
        // run's ranges. deviation returns null when the total is acceptable for the target and the
        // available seconds.
        val firstTotal = FootageResolver.total(FootageResolver.resolve(first.plan, indexes).first)
        val available = FootageResolver.availableSeconds(indexes)
        val deviation = PlanDuration.deviation(firstTotal, target, available) ?: return first  // 区间内是合格稿，原样输出

        // The callback fires before the extra model call, even if that call later fails.
        onRework?.invoke()
        // best starts as the first draft marked with two attempts, so a rework that fails or does
        // worse still reports two attempts.
        var best = first.copy(attempts = 2)
        try {
            // The rework is sent as a revision of the first draft, using the caller's history and
            // an instruction built from the measured total.
            val revised = run(
                revisionMessages(
                    reworkInstruction(firstTotal, target, deviation),
                    first.plan, brief, catalog, aliases, captionStyles, history, locale
                ),
                indexes, aliases, captionStyles
            )
            val revisedTotal = FootageResolver.total(FootageResolver.resolve(revised.plan, indexes).first)
            // A tie goes to the rewrite: with target 60, a first draft of 80 and a revised draft
            // of 40 both miss by 20, so the revised plan is kept.
            if (abs(revisedTotal - target) <= abs(firstTotal - target)) best = revised.copy(attempts = 2)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other Exception from run keeps the first draft and adds only the failure note,
            // without the reworked or still-off notes.
            return best.copy(warnings = best.warnings + PlanDuration.reworkFailedNote(firstTotal, target))
        }

        // The reworked note is added whether or not the rewrite was kept; the still-off check
        // measures whichever plan was kept.
        val warnings = best.warnings.toMutableList()
        warnings.add(PlanDuration.reworkedNote(firstTotal, target))
        val bestTotal = FootageResolver.total(FootageResolver.resolve(best.plan, indexes).first)
        if (PlanDuration.deviation(bestTotal, target, available) != null) {
            warnings.add(PlanDuration.stillOffNote(bestTotal, target))
        }
        return best.copy(warnings = warnings)
    }

    /**
     * Only the sourceID of script draft lines is replaced with an alias; the other brief fields
     * are sent unchanged.
     */
    private fun aliased(brief: FootageBrief, aliases: SourceAliases): FootageBrief =
        brief.copy(scriptDraft = brief.scriptDraft.map { line ->
            line.copy(sourceID = aliases.realToAlias[line.sourceID] ?: line.sourceID)
        })

    private fun json(brief: FootageBrief): String = dordarexJson.encodeToString(FootageBrief.serializer(), brief)
    private fun json(plan: FootagePlan): String = dordarexJson.encodeToString(FootagePlan.serializer(), plan)

    companion object {
        /** 逐段编号表：用户说"第 n 段"时，模型靠它知道 n 是哪一段 */
        fun segmentTable(plan: FootagePlan): String =
            if (plan.segments.isEmpty()) "（当前计划还没有分段）"
            else plan.segments.withIndex().joinToString("\n") { (i, segment) ->
                val span = when (val kind = segment.kind) {
                    is SegmentKind.Shots -> "⟦${kind.start}⟧–⟦${kind.end}⟧"
                    is SegmentKind.Sentences -> "⟨${kind.start}⟩–⟨${kind.end}⟩"
                    // A segment with no kind still gets a numbered line, so the numbers keep
                    // matching positions in the segment list.
                    null -> "（空）"
                }
                "第 ${i + 1} 段：${segment.sourceID} $span ${segment.purpose}"
            }

        /** 重写指令（[deviation] 只决定调整方向），开头写实测总时长 */
        fun reworkInstruction(total: Double, targetSeconds: Int, deviation: PlanDuration.Deviation): String {
            val direction = when (deviation) {
                PlanDuration.Deviation.TOO_LONG ->
                    "偏长：删掉信息增量最低的整段（镜头段或旁白段），或缩短镜头段的起止序号；不要改别的段。"
                PlanDuration.Deviation.TOO_SHORT ->
                    "偏短：从素材目录里补整个镜头或整句旁白成新的段；不要改别的段。"
            }
            // The stated band is a fixed ±25% with truncation, and PlanDuration's thresholds are
            // not consulted. For example, target 50 gives 37–62 seconds, and a measured 44.5 is
            // shown as 45.
            return "成片实测约 ${total.roundHalfAwayFromZero().toInt()} 秒，目标 $targetSeconds 秒（允许 ±25%，即 ${(targetSeconds * 0.75).toInt()}–${(targetSeconds * 1.25).toInt()} 秒）。" +
                direction
        }
    }

    /** `propose_plan` 参数 = 计划 + 自我说明 note */
    private class PlanArguments(val plan: FootagePlan, val note: String) {
        companion object {
            fun parse(argumentsJSON: String): PlanArguments {
                // A value that is not a JSON object raises SerializationException quoting at most
                // the first 80 characters; the retry predicate counts this as a rejected call.
                val payload = dordarexJson.parseToJsonElement(argumentsJSON) as? JsonObject
                    ?: throw SerializationException("计划参数不是 JSON 对象：${argumentsJSON.take(80)}")
                // A missing or non-string note becomes an empty string instead of failing.
                val note = (payload["note"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
                // plan 字段缺失就当整个参数对象就是计划
                val planElement = payload["plan"] ?: payload
                return PlanArguments(
                    dordarexJson.decodeFromJsonElement(FootagePlan.serializer(), planElement),
                    note
                )
            }
        }
    }
}
