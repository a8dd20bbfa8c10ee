package dordarex.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Decodes a string list. Outside JSON it decodes as a plain list. In JSON it is lenient: a bare
 * string counts as a one-item list, nested arrays are spliced into their parent, `<item>` and
 * `</item>` tags are stripped, and items that are blank after trimming, non-string primitives and
 * objects are dropped.
 */
object LooseStringListSerializer : KSerializer<List<String>> {

    private val plain = ListSerializer(String.serializer())

    override val descriptor = plain.descriptor

    override fun serialize(encoder: Encoder, value: List<String>) = plain.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<String> {
        // Outside JSON there is no lenient path, so a non-list value fails as usual.
        val json = decoder as? JsonDecoder ?: return plain.deserialize(decoder)
        return flatten(json.decodeJsonElement())
    }

    private val itemTags = Regex("</?item>")

    /**
     * Recurses through arrays at any depth, so ["a", ["b", 1, {}]] gives ["a", "b"].
     */
    fun flatten(element: JsonElement): List<String> = when (element) {
        is JsonPrimitive -> if (element.isString) {
            // Tags are stripped before trimming, so "<item> a </item>" yields "a" and
            // "<item></item>" yields nothing.
            val kept = element.content.replace(itemTags, "").trim()
            if (kept.isEmpty()) emptyList() else listOf(kept)
        } else emptyList()
        is JsonArray -> element.flatMap(::flatten)
        else -> emptyList()
    }
}
