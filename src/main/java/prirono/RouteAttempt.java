package prirono;

/** Pairs an address with the route and connection used to reach it. */
public final class RouteAttempt {

   final ConnectionLabel address;

   ConnectOptions route;
   ConnectionTask2 connection;

   /**
    * Starts at zero for every new attempt.
    */
   int attempts = 0;

   boolean active;

   RouteAttempt(final ConnectionLabel addr) { this.address = addr; }

   @Override public String toString() { return address + " with " + route; }

   /**
    * One attempt per address, in the same order; fill requires the target to be at least as long
    * as addrs.
    */
   static RouteAttempt[] wrap(final ConnectionLabel[] addrs) {
      final RouteAttempt[] result = new RouteAttempt[addrs.length];
      fill(addrs,result);
      return result;
   }

   static void fill(final ConnectionLabel[] addrs, final RouteAttempt[] target) {
      for (int i = 0; i < addrs.length; i++) {
         target[i] = new RouteAttempt(addrs[i]);
      }
   }


}
