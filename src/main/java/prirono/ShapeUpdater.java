package prirono;

/** Reads the current mapper of each source and, if any differs from the stream's delegates,
delivers a new {@link SplitStream} to the callback. The targets are refilled either way. */
public class ShapeUpdater implements Runnable {
    
// Fields:

final SplitStream stream;
private final Listener[] sources;
private final RouteAttempt[] targets;
private final SocketListener callback;

// Constructors:

ShapeUpdater(final SplitStream o, final Listener[] o1, final RouteAttempt[] o2, final SocketListener o3) {
  stream = o;
  sources = o1;
  targets = o2;
  callback = o3;
}
    
// Runnable:

@Override public void run() {
  boolean updated = false;
  // Copies, so the stream's own arrays are not changed while building the new shape.
  final ConnectionLabel[] splits = stream.splitInfos.clone();
  final ComponentMapper[] mappers = stream.delegates.clone();
  for (int i = 0; i < stream.delegates.length; i++) {
    // One message is taken from each source, once per delegate.
    final ComponentMapper m = sources[i].getChannel();
    if (m != stream.delegates[i]) {
      updated = true;
      mappers[i] = m;
      splits[i] = new ConnectionLabel(m, stream.splitInfos[i]);
    }
  }
  // The targets are refilled even when nothing changed.
  RouteAttempt.fill(splits, targets);
  if (updated) {
    // A new stream is delivered only if at least one mapper changed.
    final SplitStream m2 = new SplitStream(mappers, splits, stream.budget, null);
    callback.setStream(m2);
  }
}
}
