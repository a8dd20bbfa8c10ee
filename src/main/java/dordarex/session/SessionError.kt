package dordarex.session

/** 会话层可预期的失败。 */
public sealed class SessionError(message: String) : Exception(message) {
    /** 该角色的 API key 缺失。 */
    public data class KeyMissing(val role: Role) : SessionError("账户没存上 API key：$role")

    /** 角色未绑定模型。 */
    public data class RoleUnbound(val role: Role) : SessionError("角色未绑定模型：$role")

    /** 试用额度已用完。 */
    public data object TrialExhausted : SessionError("试用额度已用完")
}
