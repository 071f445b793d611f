package prirono;

public class ProxyAction implements Cancellable
{
    private final ConnectionContext2 proxy;
    private final prirono.util.OctoBuffer listener;

    ProxyAction(ConnectionContext2 proxy, prirono.util.OctoBuffer listener)
    {
        this.proxy = proxy;
        this.listener = listener;
    }

    /**
     * Cancelling writes out the listener buffer to this proxy, which is closed once all is written.
     */
    public void cancel()
    {
        StreamCloser.closeWhenWritten(this.proxy, this.listener);
    }    
}
