package prirono.util;

/**
 * Interface that allows the caller to manipulate a handle of operation that was started.
 */
public interface Handle extends AddressList {
    /**
     * Return the current status.
     */
    public int getStatus();

    /**
     * Start this operation.
     */
    public void start();

    /**
     * Cancel this operation.
     */
    public void stop();

    /** 
     * Enable disable this handle.
     */
    public void setEnabled(boolean enabled);

    /** Return last time when something happened. */
    public long getTimestamp();
}
