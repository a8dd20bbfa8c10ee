/*
 * Decodes integer lists leniently from JSON and encodes them as plain lists. The value is read
 * whole as a JSON tree and then decoded from that tree, so a failure is caught after the input has
 * already moved past the value.
 */
package dordarex.footage.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Lenient serializer for integer lists. A malformed list becomes empty, never
 * an error that brings down the whole plan.
 */
internal object LooseIntListSerializer : KSerializer<List<Int>> {
    private val plain = ListSerializer(Int.serializer())
    override val descriptor = plain.descriptor
    override fun serialize(encoder: Encoder, value: List<Int>) = plain.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): List<Int> {
        // Outside JSON formats nothing is tolerated, and errors from the plain list serializer
        // propagate.
        val json = decoder as? JsonDecoder ?: return plain.deserialize(decoder)
        val element = json.decodeJsonElement()
        // The result is all or nothing: [1, "x", 3] gives an empty list, not [1, 3].
        return try {
            json.json.decodeFromJsonElement(plain, element)
        } catch (_: SerializationException) {
            emptyList()
        }
    }
}
