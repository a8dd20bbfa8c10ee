package dordarex.brain.capabilities

import kotlinx.serialization.Serializable

/** 一条模型建议：id + 展示名 + 是否支持视觉。 */
@Serializable
data class ModelSuggestion(val id: String, val label: String, val vision: Boolean)
