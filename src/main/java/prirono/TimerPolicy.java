package prirono;

/**
 * Chooses the time scaler a retry context uses, from the summed shares of its connections (null
 * when there are none).
 */
public interface TimerPolicy {

    AbstractTimeScaler select(RetryContext context, double[] metric);
}
