/*
 * Holds a level, offset and size exposed as a Measurable. The min is the level, the max is 200
 * times it, and the count is size plus 200. Equality and the hash use all three fields.
 */
package prirono;

public final class WindowSettings implements Measurable {

  protected int level;
  protected int offset;
  protected int size;

  public int getMin() {
    return level;
  }

  public int getMax() {
    return level * 200;
  }

  public int getValue(boolean base) {
    // Example: level 2 and offset 5 give 405 with base and 5 without.
    return base ? offset + getMax() : offset;
  }

  public int getCount() {
    return size + 200;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof WindowSettings)) {
      return false;
    }
    WindowSettings other = (WindowSettings)obj;
    if ((level == other.level) && (offset == other.offset) && (size == other.size)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return level + ((offset ^ 0xf227b2a7) << 1) + (size * 12387);
  }

  WindowSettings(int aLevel, int aOffset, int aSize) {
    level = aLevel;
    offset = aOffset;
    size = aSize;
  }

}
