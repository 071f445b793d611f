package prirono;

/**
 * The state of the proxy examinations of a ProxyExaminer3, replaced as a whole on each change.
 * The stamps come from the examiner's counter, which is a logical clock: 0 means never.
 */
public final class ProxyState {

    /** The proxy configuration found last; kept when an examination fails. */
    public final ProxyConfig result;

    /** When the examination that gave this state started. */
    public final long startedAt;

    /** When that examination completed. */
    public final long completedAt;

    /** When the result last changed. */
    public final long lastChangedAt;

    /** Set when the last examination found nothing. */
    public final boolean unsuccessful;

    /** Set while an examination is under way. */
    public final boolean examining;

    /** Why the last examination failed, or null. */
    public final String reason;

    public ProxyState(ProxyConfig result, long startedAt, long completedAt, long lastChangedAt,
            boolean unsuccessful, boolean examining, String reason) {
        this.result = result;
        this.startedAt = startedAt;
        this.completedAt = completedAt;
        this.lastChangedAt = lastChangedAt;
        this.unsuccessful = unsuccessful;
        this.examining = examining;
        this.reason = reason;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("ProxyState[").append(this.result)
                .append(" started ").append(this.startedAt)
                .append(" completed ").append(this.completedAt)
                .append(" changed ").append(this.lastChangedAt);
        if (this.unsuccessful) {
            b.append(" unsuccessful");
        }
        if (this.examining) {
            b.append(" examining");
        }
        if (this.reason != null) {
            b.append(" (").append(this.reason).append(')');
        }
        return b.append(']').toString();
    }
}
