/*
 * Maps a JSON primitive to a nullable Int by checking, in order, for a string, a whole number and
 * a fractional number, and returns null for the rest. Encoding writes the value or an explicit
 * null.
 */
package dordarex.footage.model

import dordarex.protocol.roundHalfAwayFromZero
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Lenient serializer for integers: a whole number decodes directly; **a fractional
 * number rounds half-away-from-zero** (3.5→4, −3.5→−4, 3.4→3); anything else
 * (bool/string/object/array) becomes `null`.
 */
internal object LooseIntSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("dordarex.footage.LooseInt", PrimitiveKind.INT).nullable

    override fun serialize(encoder: Encoder, value: Int?) {
        if (value == null) encoder.encodeNull() else encoder.encodeInt(value)
    }

    override fun deserialize(decoder: Decoder): Int? {
        // For non-JSON decoders, a plain Int is read and null is never produced.
        val json = decoder as? JsonDecoder ?: return decoder.decodeInt()
        val element = json.decodeJsonElement() as? JsonPrimitive ?: return null
        // This check rejects quoted numbers such as "5", which the content-based intOrNull below
        // would otherwise accept.
        if (element.isString) return null
        // A JSON null or boolean yields null at both this lookup and the double lookup below, so
        // it falls through to null.
        element.intOrNull?.let { return it }
        // For example, 2.5 reaches this line because intOrNull fails, then becomes 3.
        return element.doubleOrNull?.roundHalfAwayFromZero()?.toInt()
    }
}
