/*
 * Fixed-point scaling state for subclasses: scaled multiplies by scaleNumerator/2^32, and
 * offsetFor and currentOffset build offsets on it from baseValue, stepValue, offsetValue and
 * counter.
 */
package prirono;

public abstract class AbstractTimeScaler {
    protected int scaleNumerator = 1073741773;
    protected int baseValue = 1000;
    protected int stepValue = 300;
    protected int offsetValue = -10000;
    protected int counter;

    final long totalDuration() {
        // Gives the input at which scaled reaches 8000, since 34359738368000 equals 8000 times
        // 2^32.
        return 34359738368000L / scaleNumerator;
    }
    protected final int scaled(int t) {
        // The long cast keeps the product in 64 bits; with the defaults, scaled(1000) =
        // 1073741773000 >>> 32 = 249.
        return (int) ((scaleNumerator * (long) t) >>> 32);
    }
 
    protected static int scaledLong(long t, int scale) {
        return (int) ((scale * t) >>> 32);
    }

    protected abstract void addObservation(int numerator, int base, int step);
    protected abstract void skipTo(int offs);
    protected abstract void setScale(int t);
    protected abstract boolean isUninitialized();
    protected abstract boolean needsSamples(int t);
    protected abstract double[] density(double duration);    
    
    /**
     * Returns the expected scaled value for a given <code>timeDelta</code> 
     * since start.
     */
    final int offsetFor(int timeDelta) {
        return scaled(timeDelta) + baseValue + stepValue / 10;
    }
    protected final int currentOffset() {
        return offsetValue + scaled(counter);
    }

}
