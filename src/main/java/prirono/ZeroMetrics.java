package prirono;

import prirono.util.ByteArray;

/**
 * Metrics with type 0 that add no header and encode nothing.
 */
public final class ZeroMetrics implements Metrics {
  public final short type() { return 0; }
  public final int headerSize() { return 0; }
  public final int encodedSize(ByteArray metrics, long now) { return 0; }
}
