/*
 * Finishes a wrapped socket later: with a result listener the socket is handed to it, otherwise
 * the socket is aborted; either way the connector is then told the socket is ready.
 */
package prirono;

import prirono.syncexec2.CompletionResult;

public class DeferredAction implements Runnable
{
    final WrappedSocket owner;private final CompletionResult listener;
    private final ChannelConnector
                completion;
        DeferredAction
            (WrappedSocket
            o, CompletionResult
               result, ChannelConnector
               b)
    {
        owner = o;
        listener = result;
        completion = b;
    }
    public void run()
    {
        if (listener != null) WrappedSocket.acceptSocket(owner,listener);
        else
            owner.abort(prirono.syncexec2.Signal.ABORT);
        completion.onSocketReady(owner);
    }
}
