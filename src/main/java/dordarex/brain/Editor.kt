/*
 * Builds prompts from a Brief and transcripts, asks a language model for a sentence-level edit
 * plan through a forced propose_plan tool call, and resolves the returned sentence ranges into
 * clips against the transcripts. Source IDs are swapped for aliases in everything sent to the
 * model and translated back before resolution. proposePlan and revisePlan both go through run and
 * then reworkIfOffTarget, and the rework reuses revisionMessages with the model's own proposal as
 * its base. review is a separate path that forces a review_result tool call. Each call builds its
 * own SourceAliases, and the class holds no mutable state.
 */
package dordarex.brain

import dordarex.protocol.Brief
import dordarex.protocol.EditPlan
import dordarex.protocol.PlanDuration
import dordarex.protocol.PlanValidator
import dordarex.protocol.SentenceClipResolver
import dordarex.protocol.SentencePlan
import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.dordarexJson
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 剪辑副脑. 凭 Brief 和逐字稿让大模型给出句级计划 [SentencePlan], 本地解析器把句号译成原片时间窗.
 *
 * [proposePlan] / [revisePlan] 先出一稿 → [PlanDuration] 度量实际成片时长, 偏离目标就由
 * [reworkIfOffTarget] 按实测差额单轮 rework, 取更接近目标的一稿并附提醒.
 */
class Editor(
    private val transport: LLMTransport,
    private val profile: DirectorProfile,
    private val model: String,
) {
    /** 首选方案 + 一次客观时长度量 + 至多一次 rework. */
    suspend fun proposePlan(
        brief: Brief,
        transcripts: Map<String, Transcript>,
        captionStyles: Set<String>,
        capabilities: String = "",
        onRework: (() -> Unit)? = null,
    ): EditorResult {
        // run builds a second SourceAliases from the same map, so mapping aliases back relies on
        // both instances agreeing for identical transcripts.
        val aliases = SourceAliases(transcripts)
        // Empty strings become blank separator lines, and an empty capabilities string adds only
        // an empty line. Caption styles are sorted so the prompt text does not depend on Set
        // iteration order.
        val prompt = listOf(
            "创作方案（Brief）：",
            json(aliasedBrief(brief, aliases)),
            "",
            "可用字幕样式：${captionStyles.sorted().joinToString(", ")}",
            capabilities,
            "",
            "逐字稿：",
            transcriptText(aliases.aliased(transcripts)),
        ).joinToString("\n")
        // The reply language comes from the first transcript's locale; with no transcripts, null
        // is passed on.
        val localized = ReplyLanguage.append(prompt, transcripts.values.firstOrNull()?.locale)
        val messages = listOf(
            ChatMessagePayload.system(profile.editorSystemMessage),
            ChatMessagePayload.user(localized),
        )
        // The first attempt always comes back from run with attempts = 1.
        val first = run(messages, transcripts, captionStyles)
        return reworkIfOffTarget(first, brief, transcripts, captionStyles, emptyList(), capabilities, onRework)
    }

    // Brief 的 sourceID 同样由真名换成别名.
    private fun aliasedBrief(brief: Brief, aliases: SourceAliases): Brief =
        brief.copy(scriptDraft = brief.scriptDraft.map { it.copy(sourceID = aliases.realToAlias[it.sourceID] ?: it.sourceID) })

    /**
     * 基于用户修改指令改稿. [currentPlan] 是修改前的计划, 大模型在它的基础上调整;
     * [history] 是本会话先前的对话轮次.
     */
    suspend fun revisePlan(
        instruction: String,
        currentPlan: SentencePlan,
        brief: Brief,
        transcripts: Map<String, Transcript>,
        captionStyles: Set<String>,
        history: List<ChatMessagePayload> = emptyList(),
        capabilities: String = "",
        onRework: (() -> Unit)? = null,
    ): EditorResult {
        val messages = revisionMessages(
            instruction, currentPlan, brief, transcripts, captionStyles, history, capabilities,
        )
        val first = run(messages, transcripts, captionStyles)
        return reworkIfOffTarget(first, brief, transcripts, captionStyles, history, capabilities, onRework)
    }

    /**
     * The history turns sit between the system message and the new user message, so earlier turns
     * are read before this instruction.
     */
    private fun revisionMessages(
        instruction: String,
        currentPlan: SentencePlan,
        brief: Brief,
        transcripts: Map<String, Transcript>,
        captionStyles: Set<String>,
        history: List<ChatMessagePayload>,
        capabilities: String,
    ): List<ChatMessagePayload> {
        val aliases = SourceAliases(transcripts)
        // Clip sourceIDs are aliased the same way as the Brief, so the segment table, the plan
        // JSON and the transcripts all use the same names.
        val planForAI = currentPlan.copy(
            clips = currentPlan.clips.map { it.copy(sourceID = aliases.realToAlias[it.sourceID] ?: it.sourceID) },
        )
        val prompt = listOf(
            "创作方案（Brief）：",
            json(aliasedBrief(brief, aliases)),
            "",
            "当前各段编号（用户说\"第 n 段\"指的就是这里的 n）：",
            segmentTable(planForAI),
            "",
            "当前计划（用户已经看过成片，现在要在这个基础上改）：",
            json(planForAI),
            "",
            "用户的修改要求：",
            instruction,
            "",
            "可用字幕样式：${captionStyles.sorted().joinToString(", ")}",
            capabilities,
            "",
            "逐字稿：",
            transcriptText(aliases.aliased(transcripts)),
        ).joinToString("\n")
        val localized = ReplyLanguage.append(prompt, transcripts.values.firstOrNull()?.locale)
        return buildList {
            add(ChatMessagePayload.system(profile.editorSystemMessage))
            addAll(history)
            add(ChatMessagePayload.user(localized))
        }
    }

    /**
     * 客观时长度量: 首稿偏离目标时长就 rework 一轮, 保留更接近目标的一稿并附提醒;
     * rework 失败时保留首稿并附失败提醒.
     */
    private suspend fun reworkIfOffTarget(
        first: EditorResult,
        brief: Brief,
        transcripts: Map<String, Transcript>,
        captionStyles: Set<String>,
        history: List<ChatMessagePayload>,
        capabilities: String,
        onRework: (() -> Unit)?,
    ): EditorResult {
        // raw is the total length of all source footage and is passed to deviation along with the
        // measured total and the target.
        val target = brief.targetDurationSeconds
        val raw = transcripts.values.sumOf { it.duration }
        val total = PlanDuration.total(first.plan, transcripts)
        // When deviation returns null the first draft is returned as is, and onRework is never
        // invoked.
        val deviation = PlanDuration.deviation(total, target, raw) ?: return first
        onRework?.invoke()
        // 以首稿中模型原本提出的句级计划为底稿
        val basePlan = SentencePlan(
            first.plan.proposed ?: emptyList(),
            first.plan.captionStyleID,
            first.plan.titleCard,
            first.plan.music,
            first.plan.aspect,
        )
        val instruction = PlanDuration.reworkInstruction(total, target, deviation)
        // kept already reports two attempts, so the result says 2 even when the first draft wins
        // or the rework fails.
        var kept = first.copy(attempts = 2)
        try {
            val messages = revisionMessages(instruction, basePlan, brief, transcripts, captionStyles, history, capabilities)
            val second = run(messages, transcripts, captionStyles)
            val secondTotal = PlanDuration.total(second.plan, transcripts)
            // Ties go to the second draft: with a target of 60, a first total of 75 and a second
            // of 45, both are 15 off and the second is kept.
            if (abs(secondTotal - target) <= abs(total - target)) kept = second.copy(attempts = 2)
        } catch (e: Exception) {
            // Rethrowing keeps coroutine cancellation from being turned into a warning.
            if (e is CancellationException) throw e
            // On failure the result carries only the failed-rework note, not the reworked note.
            return kept.copy(warnings = kept.warnings + PlanDuration.reworkFailedNote(total, target))
        }
        val warnings = kept.warnings.toMutableList()
        // The reworked note is always based on the first draft's total, while the still-off check
        // measures whichever draft was kept.
        warnings += PlanDuration.reworkedNote(total, target)
        val finalTotal = PlanDuration.total(kept.plan, transcripts)
        if (PlanDuration.deviation(finalTotal, target, raw) != null) {
            warnings += PlanDuration.stillOffNote(finalTotal, target)
        }
        return kept.copy(warnings = warnings)
    }

    /**
     * Holds the decoded plan and the free-text note from one propose_plan call.
     */
    private class PlanArguments(val plan: SentencePlan, val note: String) {
        companion object {
            /**
             * propose_plan 参数: 计划在 "plan" 键下, 缺这个键时把整个顶层对象当计划解码;
             * "note" 只取字符串值, 否则为空.
             */
            fun parse(argumentsJSON: String): PlanArguments {
                // Any JSON that is not an object, such as an array, fails with the first 80
                // characters of the arguments in the message.
                val root = (dordarexJson.parseToJsonElement(argumentsJSON) as? JsonObject)
                    ?: throw SerializationException("计划参数不是 JSON 对象：${argumentsJSON.take(80)}")
                // A numeric, boolean or null note becomes an empty string instead of failing.
                val note = (root["note"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
                return PlanArguments(
                    dordarexJson.decodeFromJsonElement(SentencePlan.serializer(), (root["plan"] ?: root)),
                    note,
                )
            }
        }
    }

    /**
     * 编导对成片计划评片, 结果来自 review_result 工具调用. [planSummary] 是当前计划的文字摘要;
     * [instruction] 非空时附上用户本轮的修改要求.
     */
    suspend fun review(
        plan: EditPlan,
        planSummary: String,
        brief: Brief,
        facts: List<String>,
        instruction: String? = null,
        locale: String? = null,
    ): ReviewResult {
        val base = listOf(
            "编导方案：",
            json(brief),
            "",
            "原片事实：",
            facts.joinToString("\n") { "- $it" },
            "",
            "你的成片计划：",
            planSummary,
        ).joinToString("\n")
        // A null or empty instruction leaves the request section out entirely.
        val prompt = if (instruction.isNullOrEmpty()) base
            else "$base\n\n用户本轮的修改要求：\n$instruction"
        val localized = ReplyLanguage.append(prompt, locale)

        val tool = ToolCatalog.tool("review_result")
        val request = ChatRequest(
            model = model,
            messages = listOf(
                ChatMessagePayload.system(profile.reviewPrompt),
                ChatMessagePayload.user(localized),
            ),
            tools = listOf(tool),
            toolChoice = ToolChoice.Required("review_result"),
        )
        // The arguments are decoded inside the block passed to send, and again from the returned
        // call to produce the result.
        val call = ToolCallRetry.send(request, setOf("review_result"), transport) {
            dordarexJson.decodeFromString(ReviewResult.serializer(), it.argumentsJSON)
        }
        return dordarexJson.decodeFromString(ReviewResult.serializer(), call.argumentsJSON)
    }

    /**
     * Sends one forced propose_plan request and turns the answer into a checked EditPlan; every
     * exception it raises reaches the caller, and during a rework it is caught and becomes the
     * failure note.
     */
    private suspend fun run(
        messages: List<ChatMessagePayload>,
        transcripts: Map<String, Transcript>,
        captionStyles: Set<String>,
    ): EditorResult {
        val aliases = SourceAliases(transcripts)
        // 计划走 propose_plan 工具调用, tool_choice 强制钉住该工具.
        val tool = ToolCatalog.tool("propose_plan")
        val request = ChatRequest(
            model = model,
            messages = messages,
            tools = listOf(tool),
            toolChoice = ToolChoice.Required("propose_plan"),
        )
        val call = ToolCallRetry.send(request, setOf("propose_plan"), transport) {
            PlanArguments.parse(it.argumentsJSON)
        }
        // The plan's clips come back under aliases and are translated to real IDs before being
        // resolved against the transcripts.
        val args = PlanArguments.parse(call.argumentsJSON)
        // 大模型按别名答计划 → 解析前把 sourceID 译回真名.
        val rawClips = aliases.realized(args.plan.clips)
        // 宽松解析: 解析不了的段被丢弃, 相应说明作为提醒返回.
        val (clips, dropped) = SentenceClipResolver.resolveLenient(rawClips, transcripts)
        // proposed keeps the unresolved real-ID clips, and reworkIfOffTarget builds its base plan
        // from them. A caption style outside the allowed set, such as an unknown name, falls back
        // to clean.
        val plan = EditPlan(
            clips = clips,
            // 未识别的字幕样式名退到 clean.
            captionStyleID = args.plan.captionStyleID.takeIf { it in captionStyles } ?: "clean",
            titleCard = args.plan.titleCard,
            music = args.plan.music,
            aspect = args.plan.aspect,
            proposed = rawClips,
        )
        // Validation runs after the caption fallback, so an unknown style name from the model
        // never reaches it.
        PlanValidator.validate(plan, transcripts, captionStyles)
        // Descriptions of segments dropped during resolution become warnings.
        return EditorResult(plan = plan, note = args.note, attempts = 1, warnings = dropped)
    }

    /**
     * Sorting by sourceID, which is the alias when aliased transcripts are passed, fixes the order
     * in which transcripts appear in the prompt.
     */
    private fun transcriptText(transcripts: Map<String, Transcript>): String =
        TranscriptFormatter.promptText(transcripts.values.sortedBy { it.sourceID })

    private fun json(plan: SentencePlan): String = dordarexJson.encodeToString(SentencePlan.serializer(), plan)
    private fun json(brief: Brief): String = dordarexJson.encodeToString(Brief.serializer(), brief)

    companion object {
        /**
         * 当前计划的各段编号表: 第 n 段 = 哪段原片的哪几句, 供用户用"第 n 段"指代.
         */
        internal fun segmentTable(plan: SentencePlan): String {
            // An empty plan gets a fixed notice instead of an empty table.
            if (plan.clips.isEmpty()) return "（当前计划还没有分段）"
            // Numbering is one-based, so with two clips the lines read 第 1 段 and 第 2 段, matching
            // how users refer to segments.
            return plan.clips.mapIndexed { i, c ->
                "第 ${i + 1} 段：${c.sourceID} ⟨${c.startSentence}⟩–⟨${c.endSentence}⟩ ${c.purpose}"
            }.joinToString("\n")
        }
    }
}
