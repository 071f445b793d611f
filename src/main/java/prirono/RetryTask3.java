package prirono;

/**
 * Shuts down or retries a proxy request unless it was stopped meanwhile.
 */
public class RetryTask3 implements Runnable
{
    final ProxyRequest request;
    
    RetryTask3(ProxyRequest ProxyRequest)
    {
        this.request = ProxyRequest;
    }
    
    public void run()
    {
        // make sure the request was not stopped meanwhile
        if (!request.isStopped())
        {
            // If the pending part is still running, the request is shut down with 40001. Only an
            // already stopped pending part leads to a retry.
            if (!ProxyRequest.getPending(request).isStopped())
            {
                ProxyRequest.shutDown(request, 40001);
            }
            else
            {
                ProxyRequest.retry(request);
            }
        }
    }
}
