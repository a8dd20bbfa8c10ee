/*
 * Reads optional text leniently from JSON, keeping only non-blank string values in trimmed form.
 * Encoding writes the string or null unchanged, without trimming.
 */
package dordarex.footage.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lenient serializer for text titles/names: the trimmed string when non-empty;
 * everything else (wrong type, empty/whitespace) becomes `null`.
 */
internal object LooseTextSerializer : KSerializer<String?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("dordarex.footage.LooseText", PrimitiveKind.STRING).nullable

    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value)
    }

    override fun deserialize(decoder: Decoder): String? {
        // Non-JSON decoders read the string strictly, without trimming or blank handling.
        val json = decoder as? JsonDecoder ?: return decoder.decodeString()
        // Objects and arrays are still consumed as a whole here before null is returned.
        val element = json.decodeJsonElement() as? JsonPrimitive ?: return null
        // Numbers, booleans and JSON null are rejected, so 42 gives null rather than "42".
        if (!element.isString) return null
        // For example, "  Intro " gives "Intro", while "   " gives null.
        return element.content.trim().takeIf { it.isNotEmpty() }
    }
}
