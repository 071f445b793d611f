/*
 * Integer rate scaling, bytes * mbps / 8000, with a variant that caps the result at
 * Integer.MAX_VALUE.
 */
package prirono;

public final class RateMath {
	
	/**
	 * Returns <code>bytes * mbps / 8000</code>.
	 */
	public static long scaleRate(long bytes, long mbps) {
		return (bytes * mbps / 8000);
	}

	public static int scaleRateClamped(long bytes, long mbps) {
		long q = scaleRate(bytes, mbps);
		return (int) Math.min(Integer.MAX_VALUE, q);
	}
	
}
