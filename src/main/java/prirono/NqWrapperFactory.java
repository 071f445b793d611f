package prirono;

/**
 * The default packet protocol factory: packets are wrapped without queueing.
 */
public final class NqWrapperFactory implements ProtocolFactory {
    @Override
    public String toString() {
        return "nq-wrapper";
    }
}
