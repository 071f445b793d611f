package prirono;

/**
 * A probe of a proxy examination that may be switched off or be optional.
 */
public interface ExamTest extends ExamProbe {

    /**
     * @return true if the probe is to run
     */
    boolean isEnabled();

    /**
     * @return true if the examination may end without the probe's result
     */
    boolean isOptional();
}
