package dordarex.android.script

/** 一行剧本。 */
data class ScriptRow(
    val segmentIndex: Int,
    val text: String,
    val purpose: String,
    val marker: String?,
    val segmentLabel: String? = null,
    val speaker: String? = null,
    /** 省略标记；null 表示无。 */
    val omission: ScriptRows.Omission? = null,
)
