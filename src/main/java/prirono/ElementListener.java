package prirono;

/**
 * Subscriber of a directory element; it is told of every new value and of every failure.
 */
public interface ElementListener {

    /**
     * @param name the name of the element
     * @param node the current value, or null when there is no usable one
     * @param status 0 for an update, otherwise the error code of a failed query
     */
    void onUpdate(String name, TimedNode node, int status);
}
