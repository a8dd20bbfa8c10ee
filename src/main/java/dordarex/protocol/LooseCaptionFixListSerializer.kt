package dordarex.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Decodes a list of [CaptionFix]. A well-formed array decodes exactly as a plain list would; in
 * JSON, a list that fails to decode yields an empty list instead of failing the whole document.
 */
object LooseCaptionFixListSerializer : KSerializer<List<CaptionFix>> {

    private val plain = ListSerializer(CaptionFix.serializer())

    override val descriptor = plain.descriptor

    override fun serialize(encoder: Encoder, value: List<CaptionFix>) = plain.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<CaptionFix> {
        // Outside JSON there is no fallback, so decode errors propagate unchanged.
        val json = decoder as? JsonDecoder ?: return plain.deserialize(decoder)
        // Reading the whole element first consumes the value even if it fails as a list, so the
        // enclosing document keeps parsing.
        val element = json.decodeJsonElement()
        return try {
            json.json.decodeFromJsonElement(plain, element)
        } catch (_: Exception) {
            emptyList()
        }
    }
}
