package prirono;

/**
 * A server a shaper or resolver serves: its host name (or id), the resource it claims, the
 * interval (ms) at which its share is recomputed, and the address it resolved to.
 */
public final class ServerEntry {
    private final String host;
    final ResourceUsage usage;
    final int interval;
    private String address;

    ServerEntry(String host, ResourceUsage usage, int interval) {
        this.host = host;
        this.usage = usage;
        this.interval = interval;
    }

    /**
     * A copy of another entry, address included.
     */
    ServerEntry(ServerEntry other) {
        this(other.host, other.usage, other.interval);
        this.address = other.address;
    }

    public String getHost() {
        return host;
    }

    /**
     * Sets the address the host resolved to.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return host + (address != null ? " (" + address + ")" : "") + (usage != null ? " " + usage : "");
    }
}
