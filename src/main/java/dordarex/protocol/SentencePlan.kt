/*
 * Bundles sentence clips with caption style, optional title card and music, and aspect.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * Fields absent from serialized input take the defaults shown here.
 */
@Serializable
data class SentencePlan(
    val clips: List<SentenceClip>,
    val captionStyleID: String = "clean",
    val titleCard: TitleCard? = null,
    val music: MusicSpec? = null,
    val aspect: String = "source",
)
