package dordarex.brain.capabilities

/** 供应商规格：地址 + 默认模型 + 鉴权方式 + 出图最小分辨率。 */
data class ServiceSpec(
    val baseURL: String,
    val defaultModel: String,
    val auth: AuthStyle = AuthStyle.Bearer,
    val minImageSize: String? = null,
)
