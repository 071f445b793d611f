package prirono.util;

/**
 * Makes a fresh exponential delay sequence, from min towards max, for each retry timer.
 */
public final class ExpSequenceProvider implements Provider {

    private final int min;
    private final int max;
    private final int steps;
    private final int jitterPercent;

    /**
     * @param steps the step count from which the growth factor is worked out, as given by
     *            {@link ExpSequence#stepsFor(int, int, double)}
     */
    public ExpSequenceProvider(int min, int max, int steps, int jitterPercent) {
        this.min = min;
        this.max = max;
        this.steps = steps;
        this.jitterPercent = jitterPercent;
    }

    public DelaySequence getNode() {
        return ExpSequence.ofDecay(min, max, steps, jitterPercent);
    }

    @Override
    public String toString() {
        return "exp(" + min + "-" + max + "," + steps + ")";
    }
}
