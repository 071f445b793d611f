package prirono;

import prirono.syncexec2.ShutdownableComponent;
import prirono.util.DataReader;

/** A stream whose methods do nothing; reads return zero. */
public final class NoOpStream extends ShutdownableComponent implements DataChannel, StreamLink {

// Constructors:

public NoOpStream() { super(null); }

// DataChannel:

@Override public final int available() { return 0; }

/**
 * Listeners are not kept, so none are ever told about data.
 */
@Override public final void addListener(final StreamLink link) {}
    
@Override public final void removeListener(final StreamLink l) {}
    
@Override public final void flush() {}

/**
 * Always zero, so a caller that reads until data comes would never end.
 */
@Override public final int readBuffer(final DataReader ob) { return 0; }

@Override public final int readBufferLimited(final DataReader ob, final int s) { return 0; }

@Override public final int readBytes(final byte[] buf, final int offset, final int count) { return 0; }
    
@Override public final void closeOutput() {}

// StreamLink:

/** Being told that writing is possible again does nothing either. */
public final void release() {}

@Override protected final void beforeRun() {}
    
@Override protected final void afterRun() {}

}
