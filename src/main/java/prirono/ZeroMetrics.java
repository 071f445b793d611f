/*
 * Metrics that report type 0 and flags 0 and write nothing, returning 0.
 */
package prirono;

import prirono.util.ByteArray;

public final class ZeroMetrics implements Metrics {
  public final short getType() { return 0; }
  public final int getFlags() { return 0; }
  public final int write(ByteArray metrics, long now) { return 0; }
}
