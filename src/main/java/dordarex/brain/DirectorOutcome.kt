/*
 * Models the three possible results of one Director round as a sealed hierarchy, so a when over it
 * can cover every case exhaustively.
 */
package dordarex.brain

import dordarex.protocol.Brief

/**
 * Director 一轮的结果。
 *  - [BriefReady]：拿到可用 Brief，附一句说明。
 *  - [Question]：用一句正文反问。
 *  - [Topics]：返回可选话题，附一句说明。
 */
sealed class DirectorOutcome {
    data class BriefReady(val brief: Brief, val note: String) : DirectorOutcome()
    data class Question(val text: String) : DirectorOutcome()
    data class Topics(val topics: List<Topic>, val note: String) : DirectorOutcome()
}
