/*
 * Wraps each delivered leaf socket in a new OctoSocket whose parent is this adapter's socket and
 * passes it to the listener; satisfaction defers to whether that listener still accepts.
 */
package prirono;

public class CallbackAdapter implements Checkable
{
    final OctoSocket parent;private final ResultListener                                    sink;
    CallbackAdapter(OctoSocket o,ResultListener at){parent=o;sink=at;}
    public void deliver(Base leafSocket)
    {
        sink.accept
            (new OctoSocket
            (    leafSocket, parent, null));
    }

    public boolean isSatisfied(){return SocketListener.acceptsFrom(sink);}
}
