package prirono;

/**
 * One exchange on an HTTP connection, seen as a stream that is done once its reply is out.
 */
public interface Stream2 {

    /**
     * @return true once nothing more is read or written on this stream
     */
    boolean isDone();
}
