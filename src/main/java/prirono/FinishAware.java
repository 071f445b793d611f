package prirono;

/**
 * Implemented by handlers that can tell whether they are done.
 */
public interface FinishAware {

    /**
     * @return true once the handler has finished its work
     */
    public boolean isFinished();
}
