package prirono;

/**
 * Declares start and stop callbacks, each receiving an AttributeMap.
 */
public interface StreamListener {

    void onStart(AttributeMap buffer);

    void onStop(AttributeMap buffer);
}
