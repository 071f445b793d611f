/*
 * A TimerPolicy whose select builds a MultiPlainEstimator from the stored base delay, growth
 * factor and cap, plus the caller's context array.
 */
package prirono;

public final class ExponentialBackoff implements TimerPolicy {
   public ExponentialBackoff(int base, double factor, double cap) {
      this.baseDelay = base;
      this.growthFactor = factor;
      this.maxFactor = cap;
   }

   /**
    * Uses a growth factor of 1.02 and a cap of 1.05.
    */
   public ExponentialBackoff(int baseDelayMillis) {
      this(baseDelayMillis, 1.02D, 1.05D);
   }

   public AbstractTimeScaler select(RetryContext rand, double[] context) {
      return new MultiPlainEstimator(this.baseDelay, this.growthFactor, this.maxFactor, context);
   }

   final int baseDelay;
   final double growthFactor;
   final double maxFactor;
}
