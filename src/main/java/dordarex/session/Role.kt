package dordarex.session

/**
 * 两个角色：导演与剪辑师，各自绑定模型与 API key。
 */
public enum class Role {
    /**
     * Each role's name appears in KeyMissing and RoleUnbound messages.
     */
    DIRECTOR,
    EDITOR,
}
