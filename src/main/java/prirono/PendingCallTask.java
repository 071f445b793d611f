package prirono;

/**
 * Delivers a code and data to the handler current when the task runs, not when it was created.
 */
public class PendingCallTask implements Runnable {

    final PipeComponent owner;


    private final int code;


    private final Object data;

    PendingCallTask(final PipeComponent owner_, final int code_, final Object data_) {
        this.owner = owner_;
        this.code = code_;
        this.data = data_;
    }

    /**
     * Passes the code and data on to the handler of the owner's state.
     */
    public void run() {
        PipeComponent.getState(owner).handler.handle(code, data);
    }
}
