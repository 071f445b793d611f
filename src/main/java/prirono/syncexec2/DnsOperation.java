package prirono.syncexec2;

import prirono.Address;
import prirono.collections.util.HashMap;
import prirono.collections.util.InsertionOrderSet;

/**
 * Looks up the addresses of a set of host names. The lookup blocks, so it runs on a thread of its
 * own (DnsLookupTask), which fills the result map; the operation finishes once that thread is
 * done: with 40001 if any host was resolved, otherwise with 40017.
 */
public abstract class DnsOperation extends TimedOperation
{
  /**
   * The host names to look up, in the order they were added.
   */
  private final InsertionOrderSet hosts = new InsertionOrderSet( 2 );
  /**
   * Host name to the Address[] it resolved to; a host that failed has no entry.
   */
  private final HashMap results = new HashMap( 2 );

  protected DnsOperation( SyncTSComponent component )
  {
    super( component );
  }

  /**
   * Adds a host to look up; only hosts added before the start are looked up.
   */
  protected final void addHost( String host )
  {
    hosts.add( host );
  }

  /**
   * The addresses the host resolved to, or null if it did not resolve (yet).
   */
  protected final Address[] addressesOf( String host )
  {
    return (Address[]) results.get( host );
  }

  /**
   * Starts the lookup thread as a child; its end finishes this operation.
   */
  @Override
  protected void doStart()
  {
    final DnsLookupTask task = new DnsLookupTask( this, component, "DNS lookup of " + hosts.size() + " host(s)" );
    attachChild( task );
    task.whenDone( new LookupFinished( this ) );
    task.start();
  }

  /**
   * Ends the operation once the lookup thread is done.
   */
  private void finishLookup()
  {
    if( isShutdown() )
      return;
    if( results.isEmpty() )
      shutdown( 40017, Reasons.reasonWithText( 40017, "no address found" ) );
    else
      shutdown( 40001, Reasons.DEFAULT );
  }

  static InsertionOrderSet getHosts( DnsOperation op )
  {
    return op.hosts;
  }

  static HashMap getResults( DnsOperation op )
  {
    return op.results;
  }

  /**
   * Run when the lookup thread is done.
   */
  private static final class LookupFinished implements Runnable
  {
    private final DnsOperation owner;

    LookupFinished( DnsOperation owner )
    {
      this.owner = owner;
    }

    public void run()
    {
      owner.finishLookup();
    }
  }
}
