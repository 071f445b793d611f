/*
 * Feeds a split stream's route attempts as child sessions one at a time. getValue skips attempts
 * without an address and returns the next one, or null once exhausted. getChild creates a session
 * for that attempt and advances past it.
 */
package prirono;

import prirono.syncexec2.ResultHolder;
import prirono.syncexec2.SyncTask;
import prirono.util.OctoBuffer;

public class StreamSplitIterator implements ResultHolder {

  final SplitStream owner;

  private final RouteAttempt[] entries;
  private final SocketSystem context;
  private final OctoBuffer buffer;
  int index;

  StreamSplitIterator(SplitStream s, RouteAttempt[] en, SocketSystem c, OctoBuffer buf) {
    owner = s;
    entries = en;
    context = c;
    buffer = buf;
    index = 0;
  }

  public Object getValue() {
    while ((index < entries.length) && (entries[index].address == null)) {
      index ++;
    }
    if (index >= entries.length) {
      return null;
    } else {
      return entries[index];
    }
  }

  public SyncTask getChild() {
    // Relies on getValue having left index on an attempt with an address. Every session gets the
    // same buffer.
    RouteAttempt attempt = entries[index ++];
    return attempt.route.mapper.createSession(context, attempt.address, buffer);
  }

}
