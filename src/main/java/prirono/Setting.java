package prirono;

/**
 * A shaping configuration with fixed parameters: every shaped stream measures against the same
 * limits.
 */
public abstract class Setting extends ShapingConfig {

    /**
     * The limits for a stream of the given lifecycle.
     */
    public abstract Measurable getParams(Lifecycle life);

    @Override
    public Measurable createStream(Lifecycle life) {
        return getParams(life);
    }
}
