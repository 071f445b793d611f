/*
 * Holds the settings of a shaped stream and turns them into string parameters and a value-based
 * identity. putParams writes the block time, priority, reserved amount and the optional ID, but
 * not the window. equals and hashCode also leave the window out, so two configs that differ only
 * in window count as equal. uniqueId hands out names from a counter shared by all instances.
 */
package prirono;

import prirono.collections.util.PropertyMap;

/** Configuration of a shaped stream: priority, reserved bandwidth, window and block time,
and an optional stream ID. */
public final class ShapedStreamConfig extends StreamConfig {

// Constants:

final int priority;

final int reserved;

final int window;

final int blockTime;

final int hash;

/** Interned, so that it can be compared by reference. */
final String streamId;

// Methods:

@Override public void putParams(final PropertyMap result) {
  result.put("blocktime", blockTime + "");
  result.put("prio", priority + "");
  result.put("reserved", reserved + "");
  if (streamId != null) result.put("id", streamId);
}

// Object:

@Override public boolean equals(final Object that) {
  if (!(that instanceof ShapedStreamConfig)) return false;
  final ShapedStreamConfig other = (ShapedStreamConfig) that;
  // Comparing streamId by reference works because the constructor interns every non-null ID.
  return priority == other.priority && reserved == other.reserved && blockTime == other.blockTime &&
    streamId == other.streamId;
}

@Override public int hashCode() { return hash; }

    @Override
    public Measurable createStream(Lifecycle lf) {
        Assert.check(false, "TODO");
        // Not implemented: there is no shaper yet.
        final Shaper shaper = null;
        final ComponentSupplier r = shaper.create(lf.getComponent(), new ServerEntry(uniqueId(streamId), new ResourceUsage("bw", reserved, priority, window), 1000));

        final int size = Math.max(1, (int) (r.getCapacity() / 8000L));
        r.getComponent().addListener(new ReplyHandler(this));
        
        final WindowSettings result = new WindowSettings(size, size * blockTime, blockTime);
        r.attach(new WindowUpdater(this, lf, result, r));

        return result;
    }


// Constructors:

ShapedStreamConfig(final int priority, final int reserved, final int window, final int blockTime, final String streamId) {
  this.priority = priority;
  this.reserved = reserved;
  this.window = window;
  this.blockTime = blockTime;
  this.streamId = streamId == null? null: streamId.intern();
  // The hash is fixed at construction from the same fields equals compares, so equal configs hash
  // alike.
  hash = priority + ((reserved ^ 0x075bcd15) << 1) + ((blockTime ^ 0x3ade68b1) << 2) + (streamId == null? 0: streamId.hashCode());
}

// Statics:
    
    private static long uniqueCounter;

    private static final Waitable uniqueLock = Waitable.create("ShapedStreamConfig unique");

    /**
     * The counter is read and incremented under the lock, so each call gets a distinct suffix; the
     * first call with a null prefix gives shaped:0.
     */
    private static String uniqueId(final String prefix) {
        synchronized (uniqueLock) {
            return (prefix != null? prefix: "shaped") + ":" + uniqueCounter++;
        }
    }

}
