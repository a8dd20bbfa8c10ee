package dordarex.brain.capabilities

import kotlinx.serialization.Serializable

/** 发现到的模型及其能力；[vision] 表示是否支持视觉输入。 */
@Serializable
data class DiscoveredModel(
    val id: String,
    val label: String,
    val capability: Capability,
    val vision: Boolean
)
