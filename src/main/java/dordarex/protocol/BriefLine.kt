package dordarex.protocol

import kotlinx.serialization.Serializable

/** Sentence indices picked from one source, with the purpose they serve. */
@Serializable
data class BriefLine(val sourceID: String, val sentences: List<Int>, val purpose: String)
