package prirono;

public class StepCounter implements IntSequence {
    private final int step;
    int next;
    int remaining;

    /**
     * Yields numberOfSteps values starting at startValue; for example, (10, 3, 5) gives 10, 15, 20
     * and then -1.
     */
    StepCounter(int startValue, int numberOfSteps, int stepSize) {
        step = stepSize;
        next = startValue;
        remaining = numberOfSteps;
    }

    /**
     * Gets the next value from the sequence
     *
     * @return the next value in the sequence, or -1 if the sequence has ended
     */
    public int next() {
        // Returns -1 once the steps are used up, and keeps returning it afterwards.
        if (remaining == 0)
            return -1;
        remaining--;
        int result = next;
        next += step;
        return result;
    }
}
