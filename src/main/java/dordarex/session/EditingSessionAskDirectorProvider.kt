package dordarex.session

import dordarex.brain.ChatImage
import dordarex.brain.FrameRequest
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to EditingSession.frames on the given session.
private class AskDirectorProvider(
    session: EditingSession,
) : FunctionReferenceImpl(2, session, EditingSession::class.java, "frames", "frames(Ljava/util/List;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    suspend (List<FrameRequest>) -> List<ChatImage> {
    /**
     * The receiver is stored untyped, so it is cast back; the arity 2 counts the continuation.
     */
    override suspend fun invoke(p1: List<FrameRequest>): List<ChatImage> = (receiver as EditingSession).frames(p1)
}
