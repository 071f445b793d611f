/*
 * Immutable name made of up to six optional string parts, a qualified type and an integer index,
 * used as a hash key and printed as dotted text. Every instance keeps exactly six part slots, and
 * the with* methods build a new instance instead of changing this one. The constructor computes
 * two hashes: hash covers type, index and parts, which is what equals and hashCode use, and
 * fullHash covers flags, index and parts. Printing goes through appendTo, where a bit mask picks
 * which parts appear before the type.
 */
package prirono;

import prirono.util.CharArrayBuilder;
import prirono.util.Hasher;
import prirono.util.Renderable;
import prirono.util.TextAppender;

public final class CompoundName implements Renderable {
  
  /**
   * Always six slots long. A null slot means the part is absent, and hashing, comparison and
   * printing all skip it.
   */
  private final String[] parts;
  public final QualifiedName type;
  public final int index;
  
  private final int hash;
  private final int fullHash;
  public final int flags;
  public static final CompoundName EMPTY = new CompoundName(new String[6], -1, 0, QualifiedName.EMPTY);
  
  private CompoundName(String[] parts, int flags, int index, QualifiedName type) {
    // An array shorter than six is padded into a fresh six-slot array. An array of six or more is
    // kept as given, not copied.
    if (parts.length < 6) {
      this.parts = new String[6];
      for (int i = 0; i < parts.length; i++) {
        this.parts[i] = parts[i];
      }
    }
    else {
      this.parts = parts;
    }
    this.flags = flags;
    this.type = type;
    this.index = index;
    // Both hashes are computed from the argument array, but null entries add nothing, so padding
    // does not change them. hash leaves flags out, which keeps it consistent with equals, since
    // equals ignores flags.
    hash = computeHash(type, 0, parts, index);
    fullHash = computeHash(null, flags, parts, index);
  }
  
  /**
   * Feeds a Hasher in a fixed order: the type's hash if type is non-null, flags if non-zero, then
   * the index, then each non-null part's hash. A null type leaves the type out entirely, which is
   * how fullHash is built.
   */
  public static int computeHash(QualifiedName type, int flags,
      String[] parts, int index) {
    Hasher hasher = new Hasher();
    if (type != null) {
      hasher.addInt(type.hashCode());
    }
    if (flags != 0) {
      hasher.addInt(flags);
    }
    hasher.addInt(index);
    for (int i = 0; i < parts.length; i++) {
      if (parts[i] != null) {
        hasher.addInt(parts[i].hashCode());
      }
    }
    return hasher.getHash();
  }

  public CompoundName withPart(int position, String part) {
    String[] copy = new String[6];
    System.arraycopy(parts, 0, copy, 0, 6);
    // Interning is what lets matches compare parts by reference. position must be 0 to 5, or the
    // array store throws.
    copy[position] = part == null ? null : part.intern();
    return new CompoundName(copy, flags, index, type);
  }

  public CompoundName withIndex(int newIndex) {
    return new CompoundName(parts, flags, newIndex, type);
  }

  public CompoundName withType(String suffix) {
    return new CompoundName(parts, flags, index, type.append(suffix));
  }

  @Override
  public int hashCode() {
    return hash;
  }
  
  /**
   * Parts are compared first, then type and flags if asked for, then the index. equals passes
   * checkType true and checkFlags false.
   */
  private boolean matches(Object o, boolean checkType, boolean checkFlags) {
    if (!(o instanceof CompoundName)) {
      return false;
    }
    CompoundName other = (CompoundName) o;
    // parts are interned, so identity comparison suffices
    for (int i = 0; i < 6; i++) {
      if (other.parts[i] != parts[i]) {
        return false;
      }
    }
    if (checkType && !type.equals(other.type)) {
      return false;
    }
    if (checkFlags && flags != other.flags) {
      return false;
    }
    if (index != other.index) {
      return false;
    }
    return true;
  }

  @Override
  public boolean equals(Object o) {
    return matches(o, true, false);
  }
  
  /**
   * Bit i of mask selects part i, so only the low six bits matter. Each selected non-null part is
   * printed followed by a dot, then the type, then [index] unless index is 0. Example: mask 17
   * with part 0 = a, part 4 = b and index 2 gives "a.b." then the type, then "[2]".
   */
  public TextAppender appendTo(TextAppender builder, short mask) {
    for (int i = 0; i < 6; i++) {
      if ((mask & 1 << i) == 0) {
        continue;
      }
      if (parts[i] != null) {
        builder.appendText(parts[i]).appendChar('.');
      }
    }
    builder.appendQualified(type);
    if (index != 0) {
      builder.appendChar('[');
      builder.appendInt(index);
      builder.appendChar(']');
    }
    return builder;
  }
  
  /**
   * Builds into a fresh 64-character builder with the given mask.
   */
  public String format(short mask) {
    CharArrayBuilder builder = new CharArrayBuilder(64);
    appendTo(builder, mask);
    return builder.toString();
  }
  
  @Override
  public TextAppender renderTo(TextAppender builder) {
    // Reference comparison against the default platform name (BuildFlags.RECIPESHORTNAME); mask 17
    // adds part 0 to the part 4 that mask 16 prints.
    if (parts[3] == prirono.build.BuildFlags.RECIPESHORTNAME) {
      return appendTo(builder, (short) 17);
    } else {
      return appendTo(builder, (short) 16);
    }
  }

  @Override
  public String toString() {
    CharArrayBuilder builder = new CharArrayBuilder(60);
    renderTo(builder);
    return builder.toString();
  }
}
