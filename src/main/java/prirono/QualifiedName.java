/*
 * Name made of string parts. Its hash is worked out once, in the constructor. Equality checks the
 * hash, then the length, then each part by reference. The dotted form is built on the first
 * toString and kept for later calls.
 */
package prirono;

import prirono.util.ArrayUtil;
import prirono.util.StringUtil;

public final class QualifiedName {
    public final String[] parts;

   final int hash;
   private String joined = null;

   public final static QualifiedName EMPTY = new QualifiedName(new String[0]);

   private QualifiedName(final String[] parts)
   {
      this.parts = parts;

      hash = ArrayUtil.arrayHash(parts);
   }

    @Override
	public int hashCode()
   {
      return hash;
   }

    @Override
    public boolean equals(Object o)
    {
      if (!(o instanceof QualifiedName))
      {
        return false;
      }

      final QualifiedName other = (QualifiedName)o;

      // The stored hashes are compared first, so a mismatch there skips the walk over the parts.
      if (other.hash != hash)
      {
        return false;
      }

      final String[] oparts = other.parts;

      if (oparts.length != parts.length)
      {
        return false;
      }

      for (int i = 0; i < oparts.length; i++)
      {
        // Parts are compared by reference. append interns each part it adds, so equal text added
        // that way is the same object.
        if (oparts[i] != parts[i])
        {
          return false;
        }
      }

      return true;
    }

  /**
   * Returns a new name with the interned part added at the end; this name is left unchanged.
   */
  public QualifiedName append(final String prefix)
  {
    final String[] newParts = new String[parts.length + 1];

    System.arraycopy(parts, 0, newParts, 0, parts.length);

    newParts[parts.length] = prefix.intern();

    return new QualifiedName(newParts);
  }

    @Override
	public String toString()
   {
      if (joined == null)
      {
         joined = join('.');
      }

      return joined;
   }

   public String join(final char sep)
   {
      return StringUtil.join(parts, sep);
   }

}
