/*
 * Marks the owning stream socket completed, then picks how to continue: with no client end, the
 * dsocket is attached unless its status code is 40036; if the socket has moved, the retry task of
 * the moved-to socket goes to that socket's component through execute; otherwise the dsocket is
 * attached.
 */
package prirono;

public class DsocketCompletionListener implements Runnable
{
     final OctoStreamSocket owner;
    DsocketCompletionListener(OctoStreamSocket y) { owner = y; }

    public void run()
    {
        owner.markCompleted();
        if (OctoStreamSocket.getClientEnd(owner) == null)
        {
            if (OctoStreamSocket.getDsocket(owner).getStatusCode() != 40036)
            {
                OctoStreamSocket.tryAttach
                    (owner,OctoStreamSocket.getDsocket(owner),"dsocket");
            }
        }
        else if
            (OctoStreamSocket.getMovedTo(owner)
                              != null)
        {
            OctoStreamSocket.getMovedTo(owner).component.execute(OctoStreamSocket.getRetryTask(OctoStreamSocket.getMovedTo(owner)));
        }
        else
        {
            OctoStreamSocket.tryAttach
                        (owner,OctoStreamSocket.getDsocket(owner),"dsocket");
        }
    }
    @Override
    public String toString()
    {
        return new StringBuilder("DsocketCompletedListener for ").append(owner).toString();
    }
}
