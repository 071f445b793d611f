/*
 * Read-only view of a named channel whose entries are indexed, each with a name and start and end
 * offsets.
 */
package prirono;

public interface ChannelInfo {

  public String getName2();

  public int getCount();

  public String getNameAt(int aIndex);

  public long getStartOffset(int aIndex);

  public long getEndOffset(int aIndex);

}
