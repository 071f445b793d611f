/*
 * A byte stream that can be opened onto an OctoBuffer and checked for openness.
 */
package prirono;

import prirono.util.OctoBuffer;

public interface Channel extends ByteStream {
  ConnectionContext2 open(OctoBuffer destination);
  boolean isOpen();
}
