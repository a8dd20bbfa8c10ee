package dordarex.brain

object ProtocolFiles {
    val files: Map<String, String> = mapOf()
}
