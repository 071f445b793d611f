/*
 * Holds three UDP packet size values and an id read from xml, with a range check and a clamping
 * copy; equals and hashCode use only the three values, never the id.
 */
package prirono;

import prirono.util.ContextException;
import prirono.util.XmlUtil;
import prirono.util.xml.XmlNode;

/** Packet size limits for UDP. */
public final class UdpRetryPolicy {

   public final int tryNext;
   public final int maxPositive;
   private final int leastNegative;

   public final int id;

   UdpRetryPolicy(final int tryNext, final int maxPositive, final int leastNegative, final int id) {
      this.tryNext = tryNext;
      this.maxPositive = maxPositive;
      this.leastNegative = leastNegative;
      this.id = id;
   }

   /** Clears the attributes of @n. */
   public static UdpRetryPolicy fromXml(final XmlNode n) throws ContextException {
      // Reads all four integers. The finally block removes the attributes even when a read throws,
      // so later processing of @n no longer sees them.
      try { return new UdpRetryPolicy(
            XmlUtil.getInt(n,"trynext"),XmlUtil.getInt(n,"maxpositive"),
            XmlUtil.getInt(n,"leastnegative"),XmlUtil.getInt(n,"id"));
      } finally {
         n.removeAttribute("trynext");
         n.removeAttribute("maxpositive");
         n.removeAttribute("leastnegative");
         n.removeAttribute("id");
      }
   }

   /** Returns true if all values lie within the limits; a tryNext of -1 is allowed. */
   public boolean isValid() {
      // tryNext and maxPositive must lie in 57..1464 and leastNegative in 57..1465; a tryNext of
      // -1 skips its range check.
      if (tryNext != -1 && (57 > tryNext || tryNext > 1464) ||
          57 > maxPositive || maxPositive > 1464 ||
          57 > leastNegative || leastNegative > 1465) { return false; }
      return true;
   }

   /** A policy with all values clamped into the limits. */
   public UdpRetryPolicy clamped() {
      // For example, tryNext 2000 becomes 1464 and maxPositive 10 becomes 57, while a tryNext of
      // -1 stays -1 and the id is kept.
      return new UdpRetryPolicy(
            tryNext == -1 ? -1 : Math.max(57,Math.min(1464,tryNext)),
            Math.max(57,Math.min(1464,maxPositive)),
            Math.max(57,Math.min(1465,leastNegative)),id
      );
   }

   @Override public boolean equals(final Object o) {
      if (!(o instanceof UdpRetryPolicy)) { return false; }
      final UdpRetryPolicy p = (UdpRetryPolicy)o;
      return tryNext == p.tryNext && maxPositive == p.maxPositive && leastNegative == p.leastNegative;
   }

   @Override public int hashCode() {
      return 12398723*tryNext + 2832277*maxPositive + leastNegative;
   }

   @Override public String toString() {
      return "PUdpR(tN: " + tryNext + ", mP: " + maxPositive + ", lN: " + leastNegative + ", id: " + id + ")";
   }


}
