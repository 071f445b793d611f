package prirono;

/**
 * A query for the proxy route to a target: the result of the operation that answers it is
 * reported for the target by a ProxyCallbackTask.
 */
public final class ProxyQuery {

    private final ConfigNode target;

    /**
     * @param target the address the proxy route is asked for
     */
    ProxyQuery(ConfigNode target) {
        this.target = target;
    }

    static ConfigNode targetOf(ProxyQuery query) {
        return query.target;
    }

    @Override
    public String toString() {
        return "ProxyQuery(" + this.target + ")";
    }
}
