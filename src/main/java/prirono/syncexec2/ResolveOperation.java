package prirono.syncexec2;

import prirono.Address;

/**
 * An operation that resolves an address.
 */
public interface ResolveOperation
{
  /**
   * The address found, or null if there is none (yet).
   */
  Address getAddress();
}
