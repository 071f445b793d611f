/*
 * Interface for sockets that read into an OctoBuffer, report available bytes, and write a
 * DataBlock, where a write may throw ContextException.
 */
package prirono;

import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.PacketBuffer;

public interface ReadableSocket {
   int read(prirono.util.OctoBuffer buffer);

   int available();

   int write(DataBlock block) throws ContextException;
}
