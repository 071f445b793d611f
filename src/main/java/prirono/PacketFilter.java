/*
 * Single-method test over a balancer and an array of balancer connections, with a duplicates flag.
 */
package prirono;

public interface PacketFilter {
  boolean accept(
      Balancer balancer,
      BalancerConnection[] hotGroup, boolean allowDuplicates);
}
