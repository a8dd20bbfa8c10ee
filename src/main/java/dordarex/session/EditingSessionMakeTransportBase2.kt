package dordarex.session

import dordarex.brain.Usage
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to EditingSession.record on the given session.
private class MakeTransportBase2(
    session: EditingSession,
) : FunctionReferenceImpl(1, session, EditingSession::class.java, "record", "record(Laicut/brain/Usage;)V", 0),
    Function1<Usage, Unit> {
    /**
     * The arity 1 matches the single usage argument; each call reaches the bound session.
     */
    override fun invoke(p1: Usage) = (receiver as EditingSession).record(p1)
}
