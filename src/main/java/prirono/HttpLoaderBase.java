package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;

public abstract class HttpLoaderBase extends TimedOperation
{
    public final HttpAddress url;

    public Object[] params;

    /**
     * Upper bound on the response size, 5 MiB by default.
     */
    public long maxSize= 5*1024*1024;
    
    public Filter request;
    public ConnectionPolicy httpVersion= ConnectionPolicy.DEFAULT;
    public CookieJar cookies;

    /**
     * Told how many bytes of the response body have been read so far; null for none.
     */
    public ProgressListener progress;

    protected HttpLoaderBase(SyncTSComponent p_parent, HttpAddress p_location)
    {
        super(p_parent);
        url= p_location;
    }

    protected HttpResponseHeader response;
    
    /**
     * Should be called only after success; otherwise a non-fatal check fires and the response may
     * be null.
     */
    public final HttpResponseHeader getResponse()
    {
        if (!isSucceeded()) {
            Assert.checkNonFatal(false, "prirono.socket3.http.OctoURLLoader.java(OctoURLLoader.java:80)");
        }
        return response;
    }
    
    /**
     * Runs the listener once the loader has ended.
     */
    public final void setListener(Runnable listener)
    {
        registerRunnable(listener);
    }

    public boolean isReady()
    {
        return false;
    }
    public abstract java.lang.String getUrlText();
    @Override
    public abstract String toString();
}
