/*
 * Defines one suspending step that turns a Source into a FootageIndex, reporting FootageProgress
 * through a callback.
 */
package dordarex.footage.session

import dordarex.footage.model.FootageIndex
import dordarex.protocol.Source

/** 认知产线的可替换环节。 */
interface FootagePerceptionRunner {
  suspend fun run(
    source: Source,
    workDirectory: String,
    onProgress: (FootageProgress) -> Unit,
  ): FootageIndex
}
