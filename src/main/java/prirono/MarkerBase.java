package prirono;

/**
 * Base of the component markers handed out by a ComponentSupplier: listeners can be added to the
 * marked component.
 */
public interface MarkerBase {
    /**
     * Adds a listener that the component runs when its state changes.
     */
    void addListener(Runnable listener);
}
