package prirono;

/**
 * The registration of a channel with a selector: it carries an attachment, reports the ready
 * operations as its size and takes the operations of interest; run cancels the registration.
 * Operation bits: accept 1, connect 2, read 4, write 8.
 */
public abstract class TaskHandle implements Action {

    /**
     * The channel that is registered.
     */
    protected final Selector2 channel;

    /**
     * The selector it is registered with.
     */
    protected final AbstractCollectionProvider selector;

    private Object attachment;

    protected TaskHandle(Selector2 channel, AbstractCollectionProvider selector) {
        this.channel = channel;
        this.selector = selector;
    }

    public final void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public final Object getAttachment() {
        return attachment;
    }

    /**
     * Cancels the registration; the selector then no longer reports the channel.
     */
    public final void cancel() {
        run();
    }

    /**
     * Cancels the registration.
     */
    public abstract void run();

    /**
     * The operations the channel is ready for.
     */
    public abstract int getSize();

    /**
     * Sets the operations the selector watches the channel for.
     */
    public abstract void setSize(int operations);
}
