/*
 * Tracks received sequence numbers in a window from lowerBound up to upperBound and counts the
 * numbers passed over. receive maps a wrapped number into the absolute range, records it, and
 * keeps it in a bounded list of recent numbers. It then advances lowerBound to the lowest recent
 * value, and each missing number passed counts as skipped and, when tracking is on, is kept until
 * takeSkipped. detectHoles advances lowerBound to the highest number seen. With trackUpper set,
 * upperBound moves along with lowerBound.
 */
package prirono;

import prirono.collections.util.InsertionOrderSet;
import prirono.util.ArrayUtil;
import prirono.util.Bits;
import prirono.util.CharArrayBuilder;
import prirono.util.LongList;
import prirono.util.StringUtil;

/**
 * Legger holes i en rammesekvens. Der droppes information om gamle pakker.
 */
public final class HoleDetector {

  private long upperBound;
  private long lowerBound;
  private long maxReceived;
  private final InsertionOrderSet received = new InsertionOrderSet(2);
  private final LongList recent;
  private final int capacity;
  private LongList skipped;
  private final LongList emptySkipped = new LongList(0); // returned when nothing was skipped

  /**
   * Returns Long.MAX_VALUE while no number has been recorded.
   */
  public long lowestRecent() {
    long best = Long.MAX_VALUE;
    for (int i = 0, len = recent.count(); i < len; ++i)
      best = Math.min(best, recent.get(i));
    return best;
  }

  /**
   * Received numbers are consumed without counting, and the loop only stops at a missing number at
   * or past upper. Example: lower 5, upper 8, received {6, 9}: 5 is skipped, 6 is consumed, 7 is
   * skipped, and the loop stops at 8, returning 2.
   */
  private int skipHoles(long upper) {
    int count = 0;
    for (;;) {
      if (received.remove(Long.valueOf(lowerBound))) { // raw box alloc
        lowerBound++;
        if (trackUpper) upperBound++;
        continue;
      }
      if (lowerBound >= upper) break;

      if (config.noDelay) Log.log(config.name + " " + name + " We conclude sequence number " + lowerBound +
                                 " skipped. Our status is: " + describe(), 15, "HoleDetect");
      count++;
      if (skipped != null) skipped.add(lowerBound); // kept until takeSkipped() is called
      ++lowerBound;
      if (trackUpper) upperBound++;
    }
    return count;
  }

  private final long windowSize;
  private boolean trackUpper;
  private String name;
  private Settings config;

  public HoleDetector(int recentCapacity, long initValue, long w, boolean trackHoles,
                      boolean trackUpperBound, String name1, Settings conf) {
    // The window size must be a power of two, so the mask in receive yields the window-aligned
    // base of lowerBound.
    if (Bits.bitCount(w) != 1) Assert.check(false, "prirono.socket2.rpacket.impl.HoleDetector.java(HoleDetector.java:151)");
    windowSize = w;
    this.capacity = recentCapacity;
    lowerBound = initValue;
    upperBound = initValue;
    maxReceived = initValue;
    trackUpper = trackUpperBound;
    name = name1;
    config = conf;
    recent = new LongList(capacity);
    if (trackHoles) skipped = new LongList();
  }

  /**
   * Records the reception of a sequence number and returns how many sequence numbers were skipped.
   */
  public int receive(long seqNum, boolean retransmit) {
    if (seqNum < 0 || seqNum >= windowSize) return 0;

    // Example with window 16 and lowerBound 35: the base is 32, so seqNum 5 gives 37 and stays,
    // while seqNum 2 gives 34, which is below 35 and becomes 50.
    long adjustedSeq = seqNum + (lowerBound & ~(windowSize - 1));
    if (adjustedSeq < lowerBound) adjustedSeq += windowSize; // the seqNum is the one of the wrapping stream that  was received

    // Numbers outside lowerBound to upperBound minus one are ignored and count nothing.
    if (adjustedSeq < lowerBound || adjustedSeq >= upperBound) return 0;

    maxReceived = Math.max(maxReceived, adjustedSeq + 1);
    // A retransmission still enters the recent list and can move lowerBound, but it is not
    // recorded as received.
    if (!retransmit) received.add(new Long(adjustedSeq));

    if (recent.count() == capacity) recent.removeFirst();
    recent.add(adjustedSeq);

    long best = lowestRecent();
    // lowerBound advances to the lowest recent number, so a hole is declared only once every
    // recent number lies beyond it.
    return skipHoles(best == Long.MAX_VALUE ? 0 : best);
  }

  /**
   * Raises the upper bound of the accepted sequence numbers.
   */
  public void setUpper(long seq) {
    if (seq < upperBound) Assert.check(false, "prirono.socket2.rpacket.impl.HoleDetector.java(HoleDetector.java:210)");
    upperBound = seq;
  }

  public long getUpper() {
    return upperBound;
  }

  public long getLower() {
    return lowerBound;
  }

  public long getMaxReceived() {
    return maxReceived;
  }

  public long getGapSize() {
    return upperBound - lowerBound;
  }

  public LongList takeSkipped() {
    if (skipped == null) Assert.check(false, "We do not collect skipped sequence numbers");
    // An empty result is the shared empty list; otherwise the collected list is handed over and a
    // fresh one takes its place.
    if (skipped.isEmpty()) return emptySkipped;
    LongList old = skipped;
    skipped = new LongList(16);
    return old;
  }

  public void detectHoles() {
    skipHoles(maxReceived);
  }

  public String describe() {
    CharArrayBuilder sb = new CharArrayBuilder();
    long[] bits = ArrayUtil.toLongArray(received.keys());
    ArrayUtil.sortLongRange(bits, 0, bits.length);
    long[] recentBuf = recent.toArray();
    ArrayUtil.sortLongRange(recentBuf, 0, recentBuf.length);
    sb.appendText("lower:" + lowerBound + " ");
    sb.appendText("< what we have: " + StringUtil.longsToString(bits) + " ");
    sb.appendText("< max received: " + maxReceived + " ");
    sb.appendText("< upper: " + upperBound);
    sb.appendText(" recent: " + StringUtil.longsToString(recentBuf));
    return sb.toString();
  }

}
