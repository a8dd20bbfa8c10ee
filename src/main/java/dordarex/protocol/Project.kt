/*
 * Models a project as serializable data: sources, transcripts, plan versions, chat messages, usage
 * records and optional slice-child fields, where the defaulted `kind` and `creationIdea` are left
 * out of the encoding when they hold their defaults. `currentVersion` looks up `currentVersionID`
 * in `versions`. The companion derives a slice child from a parent project and one chosen `Brief`,
 * seeding it with a single version and a single system message.
 */
package dordarex.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

/// 项目:源素材 + 转写 + 版本列表 + 聊天记录。
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Project(
    val id: String,
    val name: String,
    val createdAt: String,
    val sources: List<Source>,
    val transcripts: Map<String, Transcript>,
    val versions: List<PlanVersion>,
    val currentVersionID: String? = null,
    val messages: List<ChatMessage>,
    val usage: List<UsageRecord> = emptyList(),   // 用量记录,缺省为空
    /// 切片的父项目 id:非 null 标记「这是从父项目切出的切片子项目」。
    val parentID: String? = null,
    val sliceIndex: Int? = null,                // 切片序号,仅 parentID 非 null 时有意义
    val topics: List<Brief> = emptyList(),        // 编导的切片分组:每组一份简报(切片子项目上为空)
    val skippedSourceIDs: List<String> = emptyList(),  // 跳过的整条来源:切片子项目继承。空 = 全处理
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val kind: ProjectKind = ProjectKind.TALK,        // 项目性质,缺省为 TALK,缺省值不写出
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val creationIdea: String? = null                 // 创作文稿项目的一句灵感(可选),缺省值不写出
) {
    /**
     * Looked up on every access, with no backing field, so it is not encoded; it is null when
     * `currentVersionID` is null or no entry in `versions` has that id.
     */
    val currentVersion: PlanVersion?
        get() = currentVersionID?.let { id -> versions.find { it.id == id } }

    companion object {
        /// 切片子项目的名字:用切片的标题当题目;标题为空时取核心论点截短。
        fun sliceTitle(brief: Brief): String =
            brief.title.takeIf { it.isNotEmpty() } ?: DisplayWidth.truncate(brief.coreMessage, 12.0)

        /// 由父项目 + 一个选定切片,组出子项目的种子:
        /// —— 源素材/转写原样继承父;版本 0 装切片简报并钉成当前版本;新 id / 新名(它是独立项目)。
        /// 父的 skippedSourceIDs 逐字继承。
        /// [newID] 生成版本与消息的 id。
        fun sliceChild(
            parent: Project,
            brief: Brief,
            note: String,
            index: Int,
            total: Int,
            id: String,
            now: String,
            newID: () -> String = { Uuid.random().toString() },
        ): Project {
            // The same title feeds both the version-0 label and the child's name, so the two stay
            // consistent.
            val title = sliceTitle(brief)
            // `newID` is called twice: first for the version, then for the seed message, so a
            // deterministic generator yields ids in that order.
            val v0id = newID()
            val v0 = PlanVersion(
                v0id,
                now,
                localized("切片 %d：%s", index, title),
                note,
                brief,
                null,
            )
            val seed = ChatMessage(
                newID(),
                ChatRole.SYSTEM,
                localized("来自《%s》的切片，方案由编导统一给出。", parent.name),
                null,
                now,
            )
            // Only `sources`, `transcripts`, `skippedSourceIDs` and `parentID` come from the
            // parent; usage, topics and messages start fresh.
            return Project(
                id = id,
                name = localized("%s · 切片 %d/%d：%s", parent.name, index, total, title),
                createdAt = now,
                sources = parent.sources,
                transcripts = parent.transcripts,
                versions = listOf(v0),
                currentVersionID = v0.id,
                messages = listOf(seed),
                usage = emptyList(),              // 独立的用量记录,从零记起
                parentID = parent.id,
                sliceIndex = index,
                topics = emptyList(),                         // 已是单组简报,不再分组
                skippedSourceIDs = parent.skippedSourceIDs,   // 继承父的取舍
            )
        }
    }
}
