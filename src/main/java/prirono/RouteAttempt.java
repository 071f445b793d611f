package prirono;

/** Pairs an address with the route and connection used to reach it. */
public final class RouteAttempt {

   /** The route: its index among the streams and the address that connects it. */
   final ConnectionLabel route;

   /** How the route is reached; null while it has no way there. */
   ConnectOptions address;

   /** The balancer target that sets up the connections of the route. */
   ConnectionTask2 task;

   /** The sequence number of the newest connection set up, or asked for, on the route. */
   int window;

   /** True while a connection of the route is being set up. */
   boolean setupPending;

   /**
    * Starts at zero for every new attempt.
    */
   int attempts = 0;

   boolean active;

   RouteAttempt(final ConnectionLabel route) { this.route = route; }

   @Override public String toString() { return route + " with " + address; }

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
