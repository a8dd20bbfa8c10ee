/*
 * Decodes the plan's music through MusicSpec's own serializer but turns any decoding error into
 * null. The value is first consumed as a JSON tree, so catching the error leaves the surrounding
 * decoding in a consistent position.
 */
package dordarex.footage.model

import dordarex.protocol.MusicSpec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Lenient serializer for the plan's music: decodes the strict [MusicSpec];
 * any malformation clears the music instead of bringing down the whole plan.
 */
internal object LooseMusicSpecSerializer : KSerializer<MusicSpec?> {
    private val plain = MusicSpec.serializer()
    /**
     * The descriptor is marked nullable so that encoding can write null when the plan has no
     * music.
     */
    override val descriptor = plain.descriptor.nullable
    override fun serialize(encoder: Encoder, value: MusicSpec?) {
        if (value == null) encoder.encodeNull() else plain.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): MusicSpec? {
        // Non-JSON decoders get strict MusicSpec decoding with no fallback.
        val json = decoder as? JsonDecoder ?: return plain.deserialize(decoder)
        val element = json.decodeJsonElement()
        // Every SerializationException, such as a missing field or a wrong type, becomes null
        // here.
        return try {
            json.json.decodeFromJsonElement(plain, element)
        } catch (_: SerializationException) {
            null
        }
    }
}
