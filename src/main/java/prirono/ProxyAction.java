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
     * Cancelling drains the listener buffer through CarefulSocketCloser for this proxy.
     */
    public void cancel()
    {
        CarefulSocketCloser.drain(this.proxy, this.listener);
    }    
}
