package dordarex.footage.brain

import kotlinx.serialization.Serializable

/** 模型要看的一格：源 id + 联络表上的 shot 编号。 */
@Serializable
data class ShotRequest(val sourceID: String, val shot: Int)
