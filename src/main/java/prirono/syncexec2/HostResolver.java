package prirono.syncexec2;

import prirono.Address;

/**
 * Resolves a host name for an HTTP operation.
 */
public interface HostResolver
{
  /**
   * True once the name has been resolved to at least one address.
   */
  boolean isResolved();

  /**
   * The addresses the name resolved to; empty while it is not resolved.
   */
  Address[] getAddresses();
}
