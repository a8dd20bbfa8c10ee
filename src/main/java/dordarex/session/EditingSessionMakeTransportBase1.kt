package dordarex.session

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to EditingSession.appendLive on the given session.
private class MakeTransportBase1(
    session: EditingSession,
) : FunctionReferenceImpl(1, session, EditingSession::class.java, "appendLive", "appendLive(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    /**
     * The arity 1 matches the single string argument; each call reaches the bound session.
     */
    override fun invoke(p1: String) = (receiver as EditingSession).appendLive(p1)
}
