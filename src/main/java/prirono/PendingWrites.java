package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/** Queue of buffers and readers waiting to be written to a {@link ConnectionHandle2}. */
public final class PendingWrites {
    
// Fields:

/** Buffers, or a null entry followed by the reader to write instead. */
private final CircularArrayList queue = new CircularArrayList();

// PendingWrites methods:
    
      public boolean isEmpty() { return queue.isEmpty(); }

      /**
       * Counts entries, not buffers: a queued reader takes two entries.
       */
      public int size() { return queue.size(); }

      public void clear() { queue.clear(); }

        /** Queues a buffer; unless isEof is set, the buffer is taken from the reader instead of e.
            If there is no buffer, the reader itself is queued.

            @return isEof */
      public boolean add(final DataReader a, final boolean isEof, final OctoBuffer e) {
        // When isEof is false, e is ignored and up to 20 is read from the reader.
        final OctoBuffer e1 = isEof? e: a.readChunk(20);
        if (e1 != null) queue.add(e1);
          else {
            // The null marks that the next entry is a reader, which flushTo writes whole.
            queue.add(null);
            queue.add(a);
          }
    
        return isEof;
      }

      /**
       * Appends after any entries already in the target, then empties this queue.
       */
      public void transferTo(final PendingWrites to) { to.queue.addAllList(queue); queue.clear(); }
    
        /** Writes the queued entries to the given handle.

        @param dl The handle to write to.
        @param w Whether to stop as soon as the handle is not writable.
        @return False if stopped because the handle was not writable, else true. */
      public boolean flushTo(final ConnectionHandle2 dl, final boolean w) {
        while (!queue.isEmpty()) {
          // The writability check runs before each entry, so a reader and its null marker are
          // never split.
          if (w && !dl.isWritable()) return false;
    
          final OctoBuffer b = (OctoBuffer) queue.removeFirst();
          if (b != null) dl.writeBuffer(b, true, b);
            else dl.writeReader((DataReader) queue.removeFirst(), true, null);
        }

        return true;
      }
}
