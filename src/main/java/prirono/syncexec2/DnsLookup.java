package prirono.syncexec2;

import prirono.Address;

/**
 * Looks up the addresses of one host name.
 */
public final class DnsLookup extends LookupOperation implements Task, TaskContext
{
  private static final Address[] NONE = new Address[0];

  private final String host;

  public DnsLookup( SyncTSComponent component, String host )
  {
    super( component );
    this.host = host;
    addHost( host );
    setDescription( "DnsLookup(" + host + ")" );
  }

  /**
   * The addresses of the host; empty if the lookup failed or is not over.
   */
  public Address[] getAddresses()
  {
    final Address[] found = addressesOf( host );
    return found == null ? NONE : found;
  }

  /**
   * The first address of the host, or null.
   */
  public Address getAddress()
  {
    final Address[] found = addressesOf( host );
    return found == null || found.length == 0 ? null : found[0];
  }

  /**
   * Why the lookup failed, or null if it did not.
   */
  public String getError()
  {
    if( isSuccessful() )
      return null;
    return "Lookup of " + host + ": " + describeStatus();
  }

  /**
   * The result the lookup ended with, or null while it runs.
   */
  public Object getReason()
  {
    return isShutdown() ? getResult() : null;
  }

  /**
   * A lookup is its own context.
   */
  public TaskContext getContext()
  {
    return this;
  }

  public String getName()
  {
    return "DNS lookup of " + host;
  }

  /**
   * Runs the handler once the lookup is over, or at once if it is.
   */
  public void addCloseHandler( Runnable handler )
  {
    registerRunnable( handler );
  }
}
