package prirono;

/**
 * Receives an HTTP request once its value (the body) is available.
 */
public interface ValueListener {
    void onValue(HttpRequest request);
}
