package dordarex.brain

/**
 * Sends requests that ask for `toolChoice = Required` with `toolChoice = Auto` instead;
 * every other request is passed to [inner] unchanged.
 */
class RelaxedToolChoiceTransport(private val inner: LLMTransport) : LLMTransport {
    override suspend fun send(request: ChatRequest): ChatResponse {
        // Only Required is rewritten. With Auto the model may answer in plain text, so callers
        // must not assume a tool call.
        val relaxed = if (request.toolChoice is ToolChoice.Required) {
            request.copy(toolChoice = ToolChoice.Auto)
        } else {
            request
        }
        return inner.send(relaxed)
    }
}
