package dordarex.brain

import dordarex.protocol.BriefLine
import dordarex.protocol.SentenceClip
import dordarex.protocol.Transcript

/**
 * Renames real source IDs to short aliases (S1..Sn) so the model only sees
 * short, stable IDs. Real IDs typically look like `wechat-00f017c60b-0-14794ce30c`.
 *
 * Lifecycle:
 *  1. At extract-time we have real-ID transcripts.
 *  2. `aliased(map)` returns the transcripts re-keyed by alias, built from a deterministic
 *     alphabetical sort of input sourceIDs.
 *  3. Send aliased transcripts to the model in place of real ones.
 *  4. `real(maybeAlias)` maps the model's `line.sourceID` back to the real ID before
 *     persistence; input that can't be resolved is returned unchanged.
 *
 * Alias scheme is positional (`S1` is the alphabetically-first real ID, etc.) so a prompt
 * seen by the model is fully reproducible: the same 3 inputs always get the same 3 aliases.
 */
class SourceAliases(sourceIDs: List<String>) {

    /** alias → real, e.g. "S1" → "wechat-00f017c60b-0-14794ce30c". */
    val aliasToReal: Map<String, String>

    /** real → alias, the inverse map. */
    val realToAlias: Map<String, String>

    init {
        val byAlias = LinkedHashMap<String, String>()
        val byReal = LinkedHashMap<String, String>()
        // Sorting makes aliases independent of input order: ["b", "a"] gives S1 → "a" and S2 →
        // "b". A duplicate ID gets two aliases, and realToAlias keeps only the later one.
        sourceIDs.sorted().forEachIndexed { index, real ->
            val alias = "S${index + 1}"
            byAlias[alias] = real
            byReal[real] = alias
        }
        aliasToReal = byAlias
        realToAlias = byReal
    }

    constructor(transcripts: Map<String, Transcript>) : this(transcripts.keys.toList())

    /** Return the input transcripts, but each `sourceID` replaced by its alias. */
    fun aliased(transcripts: List<Transcript>): List<Transcript> =
        transcripts.map { tx ->
            val alias = realToAlias[tx.sourceID] ?: tx.sourceID
            // IDs with no alias keep their real value. The string sort puts "S10" before "S2".
            tx.copy(sourceID = alias)
        }.sortedBy { it.sourceID }

    /**
     * If two transcripts end up with the same key, associateBy keeps the last one.
     */
    fun aliased(transcripts: Map<String, Transcript>): Map<String, Transcript> =
        aliased(transcripts.values.toList()).associateBy { it.sourceID }

    /** Translate a (possibly aliased) sourceID to the real one. Unresolvable input is returned as is. */
    fun real(given: String): String =
        aliasToReal[given] ?: realToAlias.containsKey(given).let { known ->
            if (known) given // already real
            else {
                // Defensive: the model may have returned a mangled ID. Try to find a
                // single real ID whose name starts with / ends with / contains the
                // given token (case-insensitive).
                val needle = given.lowercase()
                // contains already covers startsWith and endsWith. An empty string matches every
                // real ID.
                val matches = realToAlias.keys.filter {
                    it.lowercase().endsWith(needle) || it.lowercase().startsWith(needle) || it.lowercase().contains(needle)
                }
                // With zero or several matches, the result is the lone source if there is exactly
                // one, otherwise the input unchanged.
                if (matches.size == 1) matches[0]
                else if (realToAlias.size == 1) {
                    // Only one real source exists in this run — it's the obvious referent.
                    realToAlias.keys.first()
                } else given
            }
        }

    fun realized(clips: List<SentenceClip>): List<SentenceClip> =
        clips.map { it.copy(sourceID = real(it.sourceID)) }

    fun realizedLines(lines: List<BriefLine>): List<BriefLine> =
        lines.map { it.copy(sourceID = real(it.sourceID)) }
}
