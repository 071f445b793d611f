package prirono.syncexec2;

import prirono.Address;

/**
 * Resolves host names to addresses.
 */
public interface NameResolver
{
  /**
   * True if the resolver can be used now.
   */
  boolean isAvailable();

  /**
   * The addresses of the host; empty if it has none.
   */
  Address[] resolve( String host );
}
