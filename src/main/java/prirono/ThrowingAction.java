package prirono;

/**
 * Callback whose single method may throw any Throwable.
 */
public interface ThrowingAction {
    void invoke() throws Throwable;
}
