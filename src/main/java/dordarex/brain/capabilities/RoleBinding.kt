package dordarex.brain.capabilities

import kotlinx.serialization.Serializable

/**
 * 角色→(账号 + 模型)的绑定。
 */
@Serializable
data class RoleBinding(
    val accountID: String,
    val model: String,
)
