package dordarex.brain.capabilities

/**
 * 密钥放哪类头。`Bearer` 为常规方式；`XApiKey` 携带 `resourceID` 的另一种鉴权方式，判别联合表示。
 */
sealed class AuthStyle {
    /** `Authorization: Bearer`。 */
    data object Bearer : AuthStyle()

    /** 以 [resourceID] 鉴权的方式。 */
    data class XApiKey(val resourceID: String) : AuthStyle()
}
