/*
 * One director round yields exactly one of two cases: a Brief carrying the agreed brief plus a
 * display note, or a Question for the user.
 */
package dordarex.footage.brain

import dordarex.footage.model.FootageBrief

/**
 * AI 导演这一轮的结果。要么出了共识（附一句改了什么），要么主动问用户一句。
 */
sealed class FootageDirectorOutcome {
    data class Brief(
        /** 共识 brief。 */
        val brief: FootageBrief,
        /** 这一轮改/定了什么 + 为什么，给界面显示用。 */
        val note: String
    ) : FootageDirectorOutcome()

    data class Question(
        /** 导演问用户的一句话。 */
        val text: String
    ) : FootageDirectorOutcome()
}
