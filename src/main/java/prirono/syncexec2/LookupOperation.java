package prirono.syncexec2;

import prirono.Address;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.IIterator;

/**
 * A DNS lookup as seen by the one that waits for it: whether it found anything and what.
 */
public abstract class LookupOperation extends DnsOperation
{
  protected LookupOperation( SyncTSComponent component )
  {
    super( component );
  }

  /**
   * True if the lookup is over and found at least one address.
   */
  public final boolean isSuccess()
  {
    return isSuccessful();
  }

  /**
   * Every address found, host by host in the order the hosts were added.
   */
  public final Address[] getResults()
  {
    final CircularArrayList all = new CircularArrayList();
    IIterator it = DnsOperation.getHosts( this ).iterator();
    while( it.hasNext() )
    {
      final Address[] found = addressesOf( (String) it.next() );
      if( found != null )
      {
        for( int i = 0; i < found.length; i++ )
          all.add( found[i] );
      }
    }
    final Address[] result = new Address[all.size()];
    all.keys( result );
    return result;
  }

  /**
   * The state of the lookup as text.
   */
  public final String status()
  {
    return describeStatus();
  }
}
