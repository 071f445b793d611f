package prirono;

/**
 * Problem reported by a log's server sink when no log servers are set up to send the log to.
 */
public final class NoLogServers {

    @Override
    public String toString() {
        return "No log servers";
    }
}
