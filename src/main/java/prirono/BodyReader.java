/*
 * Reads a request body of between min and max bytes from the host's source into a buffer, updating
 * optional progress after each read. On the expected status, afterRun sets the buffer as the
 * response's body stream; on status 40001 it logs the count and checks 40133; any other status
 * goes to acceptOutcome.
 */
package prirono;

import prirono.syncexec2.ReadOperation;
import prirono.util.OctoBuffer;

/**
 * Reads a request body into a buffer and reports the outcome to its SocketHost.
 */
public final class BodyReader extends ReadOperation
{
    final OctoBuffer target;
    final int completeStatus;
    final SocketHost host;

    BodyReader
    (
        SocketHost host, 
        OctoBuffer sink, int min, int max, int completeStatus
    )
    {
        super(SocketHost.sourceOf(host), sink, min, max);
        this.host = host;
        this.completeStatus = completeStatus;
        this.target = sink;
    }
    
    @Override protected void onRead() 
    {
        if (host.progress != null) {host.progress.update(target.digestLength());}
    }

    @Override protected void afterRun() 
    {
        if (status == completeStatus)
        {
            SocketHost.responseOf(host).setBodyStream(target);
            SocketHost.checkCode(host, 40001);
        }
        else if (status == 40001)
        {
            Log.log("Aborting reading of body for " + this + " after " + target.digestLength() + " bytes", 12, "socksys");
            SocketHost.checkCode(host, 40133);
        }
        else
        {
            SocketHost.acceptOutcome(host, this, "body");
        }
    }                        
}
