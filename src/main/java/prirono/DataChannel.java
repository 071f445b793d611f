/*
 * Declares a byte stream that completes as a child of its owner. It reads into DataReader buffers
 * or byte arrays, reports available bytes, flushes, closes its output and takes StreamLink
 * listeners.
 */
package prirono;

import prirono.syncexec2.ChildCompletable;
import prirono.util.DataReader;

public interface DataChannel extends ChildCompletable {

  public int readBuffer(DataReader buffer);

  public int readBufferLimited(DataReader buffer,int maxBytes);

  public int readBytes(byte[] dest,int destPos,int maxBytes);

  public void closeOutput();

  public int available();

  public void flush();

  public void addListener(StreamLink sl);

  public void removeListener(StreamLink sl);
}
